/*
 * Lists a fixed set of voice effects; tapping one runs an AsyncTask that reads the WAV named by
 * the "source_path" extra, transforms it block by block, and writes a new mono 16-bit WAV with a
 * random name in the recordings folder. The task reports percentage progress to a horizontal
 * progress dialog. On success it opens PlayEffectActivity with the output path and effect name,
 * and an IOException is shown in an alert. Across configuration changes the running task is
 * detached in onRetainNonConfigurationInstance and reattached in onCreate, so its UI callbacks
 * reach the current activity. Cancelling the dialog cancels the task, which stops after its
 * current block.
 */
package com.zenrofen.jl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ApplyEffectActivity extends ListActivity {
	/**
	 * One id is shared by showDialog, dismissDialog, onCreateDialog and onPrepareDialog, so the
	 * progress dialog is built once and reused for later runs.
	 */
	private final static int PROGRESS_DIALOG_ID = 1;
	
	private ProgressDialog m_ProgressDlg;
	/**
	 * Set when a job starts and cleared at the end of onEffectApplied; onPrepareDialog and
	 * onRetainNonConfigurationInstance act only when it is non-null.
	 */
	private ApplyEffectThread m_ApplyThread = null;
	private EffectItemAdapter m_EffectItemAdapter;
	private String m_SourceFile;
	
	/**
	 * Normal copies the samples without change; the adapter lists the other seven in its own
	 * display order.
	 */
	public enum EffectType {
		Chipmunk,
		Helium,
		Slow,
		Deep,
		Echo,
		Reverse,
		Robot,
		Normal
	}
	
	private class EffectParams {
		public String m_InputPath1;
		public String m_InputPath2;
		public String m_OutputPath;
		public EffectType m_EffectType;
		public String m_EffectName;
	}
	
	/**
	 * Progress values are percentages from 0 to 100, and the returned result is always 100. UI
	 * callbacks forward to m_Activity, which is swapped through attachActivity and detachActivity
	 * when the activity is recreated.
	 */
	private class ApplyEffectThread extends AsyncTask<EffectParams, Long, Long> {
		private boolean m_ThrewException;
		private EffectParams m_Params;
		private ApplyEffectActivity m_Activity;
		private Exception m_Exception;
				
		public ApplyEffectThread(ApplyEffectActivity parent, EffectParams params) {
			m_ThrewException = false;
			attachActivity(parent);
			m_Params = params;
		}
		
		/**
		 * Buffers are sized to the effect's minimum sample count, and each block is written with
		 * the same count it was read with. Robot calls this with a 20 ms delay and 0.8 decay, Echo
		 * with 250 ms and 0.5.
		 */
		private void applyEchoEffect(String inputPath, String outputPath, int delayInMilli, float decay) throws FileNotFoundException, IOException {
			WaveReader reader = new WaveReader(inputPath);
			WaveWriter writer = new WaveWriter(reader.getSampleFreq(), 1, 16, outputPath);
			EchoEffect effect = new EchoEffect(delayInMilli, decay, reader.getSampleFreq());
			int nbSamplesDone = 0;
			int nbSamples = reader.getSampleCount();
			float inputBuffer[] = new float[effect.getMinimumSampleCount()];
			float outputBuffer[] = new float[effect.getMinimumSampleCount()];
			int samplesRead = reader.readSamples(inputBuffer, 0, inputBuffer.length);
			
			// Stops when a read returns no samples or the task is cancelled; in both cases the
			// writer and reader are closed afterwards.
			while (samplesRead > 0 && isCancelled() == false) {
				effect.process(inputBuffer, outputBuffer, samplesRead);
				writer.writeSamples(outputBuffer, samplesRead);
				nbSamplesDone += samplesRead;
				
				// Float division keeps the ratio from truncating to 0; for example 4000 of 16000
				// samples gives 25.
				publishProgress((long) (((float) nbSamplesDone / (float) nbSamples) * 100.0f));
				samplesRead = reader.readSamples(inputBuffer, 0, inputBuffer.length);					
			}
			
			writer.closeFile();
			reader.closeFile();
		}
		
		private void applyNormalEffect(String inputPath, String outputPath) throws FileNotFoundException, IOException {
			WaveReader reader = new WaveReader(inputPath);
			WaveWriter writer = new WaveWriter(reader.getSampleFreq(), 1, 16, outputPath);
			int nbSamplesDone = 0;
			int nbSamples = reader.getSampleCount();
			// Same pass-through loop as the others, only with 8000-sample blocks and no processing
			// step.
			float inputBuffer[] = new float[8000];
			int samplesRead = reader.readSamples(inputBuffer, 0, inputBuffer.length);
			
			while (samplesRead > 0 && isCancelled() == false) {
				writer.writeSamples(inputBuffer, samplesRead);
				nbSamplesDone += samplesRead;
				
				publishProgress((long) (((float) nbSamplesDone / (float) nbSamples) * 100.0f));
				samplesRead = reader.readSamples(inputBuffer, 0, inputBuffer.length);					
			}
			
			writer.closeFile();
			reader.closeFile();
		}
		
		private void applyPitchEffect(String inputPath, String outputPath, float pitch) throws FileNotFoundException, IOException {
			WaveReader reader = new WaveReader(inputPath);
			WaveWriter writer = new WaveWriter(reader.getSampleFreq(), 1, 16, outputPath);
			// Deep passes pitch 0.7 and Helium 2.0. Each block writes as many samples as it read,
			// so the length of the recording is kept.
			PitchShifter shifter = new PitchShifter(1024);
			int sampleFreq = reader.getSampleFreq();
			int nbSamplesDone = 0;
			int nbSamples = reader.getSampleCount();
			float inputBuffer[] = new float[1000];
			float outputBuffer[] = new float[inputBuffer.length];
			int samplesRead = reader.readSamples(inputBuffer, 0, inputBuffer.length);
			
			while (samplesRead > 0 && isCancelled() == false) {				
				shifter.process(pitch, samplesRead, sampleFreq, inputBuffer, outputBuffer);					
				writer.writeSamples(outputBuffer, samplesRead);
				nbSamplesDone += samplesRead;
				
				publishProgress((long) (((float) nbSamplesDone / (float) nbSamples) * 100.0f));
				samplesRead = reader.readSamples(inputBuffer, 0, inputBuffer.length);					
			}
			
			writer.closeFile();
			reader.closeFile();
		}
		
		private void applyResampleEffect(String inputPath, String outputPath, float ratio) throws FileNotFoundException, IOException {
			WaveReader reader = new WaveReader(inputPath);
			WaveWriter writer = new WaveWriter(reader.getSampleFreq(), 1, 16, outputPath);
			int nbSamplesDone = 0;
			int nbSamples = reader.getSampleCount();
			float inputBuffer[] = new float[1000];
			// Sized for the largest resampled block: a ratio of 2.0 gives 500 slots, a ratio of
			// 0.5 gives 2000.
			float outputBuffer[] = new float[(int)(inputBuffer.length / ratio)];
			int samplesRead = reader.readSamples(inputBuffer, 0, inputBuffer.length);
			
			while (samplesRead > 0 && isCancelled() == false) {
				// Output index i takes input sample (int)(i * ratio), and the writer keeps the
				// source rate. Ratio 2.0 (Chipmunk) keeps every second sample, so 1000 samples in
				// give 500 out, shorter and higher. Ratio 0.5 (Slow) repeats each sample twice, so
				// 1000 give 2000, indices 0,0,1,1,…,999.
				int nbOutputSamples = (int)(samplesRead / ratio);
				
				for (int i=0; i < nbOutputSamples; i++) {
					outputBuffer[i] = inputBuffer[(int)(i / (1.0f / ratio))];
				}
				
				writer.writeSamples(outputBuffer, nbOutputSamples);
				// Progress counts input samples, so it reaches 100 whatever the output count.
				nbSamplesDone += samplesRead;
				
				publishProgress((long) (((float) nbSamplesDone / (float) nbSamples) * 100.0f));
				samplesRead = reader.readSamples(inputBuffer, 0, inputBuffer.length);					
			}
			
			writer.closeFile();
			reader.closeFile();
		}
		
		private void applyReverseEffect(String inputPath, String outputPath) throws FileNotFoundException, IOException {
			WaveReader reader = new WaveReader(inputPath);
			WaveWriter writer = new WaveWriter(reader.getSampleFreq(), 1, 16, outputPath);
			int nbSamplesDone = 0;
			int nbSamples = reader.getSampleCount();
			int nbSamplesPerProcess = 1000;
			float inputBuffer[] = new float[nbSamplesPerProcess];
			float outputBuffer[] = new float[inputBuffer.length];
			
			// Walks backward from the end of the file. With 2500 samples it seeks to 1500 and
			// reads 1000, then to 500 and reads 1000, then to 0 and reads 500. Each block is
			// reversed before it is written, so the whole file comes out reversed.
			int samplesRemains = nbSamples;
			
			// Read the file block by block from its end and reverse each block
			while (samplesRemains > 0 && isCancelled() == false) {
				// The last block is shortened to the remainder so the seek never goes before
				// sample 0.
				nbSamplesPerProcess = samplesRemains >= inputBuffer.length ? inputBuffer.length : samplesRemains;
				reader.seekSample(nbSamples - nbSamplesDone - nbSamplesPerProcess);
				int samplesRead = reader.readSamples(inputBuffer, 0, nbSamplesPerProcess);
				
				for (int i=0; i < samplesRead; i++) {
					outputBuffer[i] = inputBuffer[samplesRead - 1 - i];
				}
				
				writer.writeSamples(outputBuffer, samplesRead);
				nbSamplesDone += samplesRead;
				
				publishProgress((long) (((float) nbSamplesDone / (float) nbSamples) * 100.0f));
				samplesRemains -= samplesRead;		
			}
			
			writer.closeFile();
			reader.closeFile();
		}
		
		/**
		 * The length and sample rate come from the first input. The second input is read with
		 * readSamplesLoop for the same count as each block of the first.
		 */
		private void applyVoCoderEffect(String inputPath1, String inputPath2, String outputPath) throws FileNotFoundException, IOException {
			WaveReader reader1 = new WaveReader(inputPath1);
			WaveReader reader2 = new WaveReader(inputPath2);
			WaveWriter writer = new WaveWriter(reader1.getSampleFreq(), 1, 16, outputPath);
			VoCoder coder = new VoCoder();
			int nbSamplesDone = 0;
			int nbSamples = reader1.getSampleCount();
			float inputBuffer1[] = new float[1000];
			float outputBuffer1[] = new float[inputBuffer1.length];
			float inputBuffer2[] = new float[inputBuffer1.length];
			int samplesRead = reader1.readSamples(inputBuffer1, 0, inputBuffer1.length);
			
			while (samplesRead > 0 && isCancelled() == false) {				
				reader2.readSamplesLoop(inputBuffer2, samplesRead);
				coder.process(inputBuffer1, inputBuffer2, outputBuffer1, outputBuffer1, samplesRead);
				
				writer.writeSamples(outputBuffer1, samplesRead);
				nbSamplesDone += samplesRead;
				
				publishProgress((long) (((float) nbSamplesDone / (float) nbSamples) * 100.0f));
				samplesRead = reader1.readSamples(inputBuffer1, 0, inputBuffer1.length);
			}
			
			writer.closeFile();
			reader1.closeFile();
		}
		
		public void attachActivity(ApplyEffectActivity parent) {
			m_Activity = parent;
		}
		
		public void detachActivity() {
			m_Activity = null;
		}
		
		@Override
		protected Long doInBackground(EffectParams... params) {
			// The value returned here is not read by onPostExecute.
			long result = 100;
			m_Params = params[0];
			
			try {
				switch (m_Params.m_EffectType) {
				case Normal:
					applyNormalEffect(m_Params.m_InputPath1, m_Params.m_OutputPath);
					break;
					
				case Slow:
					applyResampleEffect(m_Params.m_InputPath1, m_Params.m_OutputPath, 0.5f);
					break;
					
				case Chipmunk:
					applyResampleEffect(m_Params.m_InputPath1, m_Params.m_OutputPath, 2.0f);
					break;
					
				case Deep:
					applyPitchEffect(m_Params.m_InputPath1, m_Params.m_OutputPath, 0.7f);
					break;
					
				case Helium:
					applyPitchEffect(m_Params.m_InputPath1, m_Params.m_OutputPath, 2.0f);
					break;
					
				case Reverse:
					applyReverseEffect(m_Params.m_InputPath1, m_Params.m_OutputPath);
					break;
					
				case Robot:
					applyEchoEffect(m_Params.m_InputPath1, m_Params.m_OutputPath, 20, 0.8f);
					break;
					
				case Echo:
					applyEchoEffect(m_Params.m_InputPath1, m_Params.m_OutputPath, 250, 0.5f);
					break;
				}
			}
			catch (IOException e) {
				m_ThrewException = true;
				m_Exception = e;
			}
			
			return result;
		}
		
		public EffectParams getParameters() {
			return m_Params;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Reports with cancelled set to true, so onEffectApplied only dismisses the dialog and
			// clears the task.
			m_Activity.onEffectApplied(isCancelled(), m_ThrewException, m_Exception);
		}
				
		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			
			// The check keeps a cancelled run from being reported a second time here.
			if (isCancelled() == false)
				m_Activity.onEffectApplied(isCancelled(), m_ThrewException, m_Exception);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cleared on every run so an earlier failure is not carried into this one.
			m_ThrewException = false;
			
			// Shows the progress dialog on the UI thread before the background work starts.
			m_Activity.onStartApplyDialog();
		}
		
		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
			// Percentages fit the progress dialog's default maximum of 100.
			m_Activity.onUpdateProgress(values[0].intValue());
		}
	}
	
	private void onEffectApplied(boolean cancelled, boolean hasThrown, Exception e) {
		// The dialog is dismissed first in every outcome: failure, cancel or success.
		dismissDialog(PROGRESS_DIALOG_ID);
		
		if (hasThrown == true) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(getString(R.string.applying_error))
			.setMessage(e.getMessage())
		       .setPositiveButton(getString(R.string.ok_button_txt), new DialogInterface.OnClickListener() {
		    	   @Override
		    	   public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       })
			.setCancelable(true);
			
			builder.create().show();
		}
		else if (hasThrown == false && cancelled == false) {
			// Reads the output path and effect name from the task, so this must run before
			// m_ApplyThread is set to null below.
			Intent intent = new Intent(this, PlayEffectActivity.class);
			intent.putExtra("source_path", m_ApplyThread.getParameters().m_OutputPath);
			intent.putExtra("effect_name", m_ApplyThread.getParameters().m_EffectName);
			
			startActivity(intent);
		}
		
		m_ApplyThread = null;
	}
	
	private void onStartApplyDialog() {
		showDialog(PROGRESS_DIALOG_ID);
	}
	
	private void onUpdateProgress(int currentProgress) {
		m_ProgressDlg.setProgress(currentProgress);
	}
	
	/**
	 * Holds the eight effects in display order and reuses row views through convertView; the item
	 * position is what onListItemClick maps back to an effect.
	 */
	private class EffectItemAdapter extends BaseAdapter {
		public class EffectItem {
			private String m_EffectName;
			private EffectType m_Effect;
			
			public EffectItem(String effectName, EffectType effect) {
				m_EffectName = effectName;
				m_Effect = effect;
			}
			
			public EffectType getEffect() {
				return m_Effect;
			}
			
			public String getEffectName() {
				return m_EffectName;
			}
			
		}
		
		private int m_RowViewResID;
		private List<EffectItem> m_EffectItems;
		
		public EffectItemAdapter(Context context, int rowViewResourceID) {
			m_EffectItems = new ArrayList<EffectItem>();
			
			m_EffectItems.add(new EffectItem(getString(R.string.effect_chipmunk), EffectType.Chipmunk));
			m_EffectItems.add(new EffectItem(getString(R.string.effect_helium), EffectType.Helium));
			m_EffectItems.add(new EffectItem(getString(R.string.effect_deep), EffectType.Deep));
			m_EffectItems.add(new EffectItem(getString(R.string.effect_slow), EffectType.Slow));
			m_EffectItems.add(new EffectItem(getString(R.string.effect_echo), EffectType.Echo));
			m_EffectItems.add(new EffectItem(getString(R.string.effect_reverse), EffectType.Reverse));
			m_EffectItems.add(new EffectItem(getString(R.string.effect_robot), EffectType.Robot));
			m_EffectItems.add(new EffectItem(getString(R.string.effect_normal), EffectType.Normal));
			
			m_RowViewResID = rowViewResourceID;
		}
		
		@Override
		public int getCount() {
			return m_EffectItems.size();
		}

		@Override
		public EffectItem getItem(int position) {
			return m_EffectItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every id is 0, so clicks are resolved by position only.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when there is no recycled view; the name is set in both
			// cases.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(m_RowViewResID, null);
			}
			
			TextView nameTxt = (TextView) convertView.findViewById(R.id.effect_item_name);
			nameTxt.setText(m_EffectItems.get(position).getEffectName());
			
			return convertView;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Input path for every job started from this screen.
		m_SourceFile = getIntent().getStringExtra("source_path");
		setContentView(R.layout.apply_effect);
		
		m_EffectItemAdapter = new EffectItemAdapter(this, R.layout.effect_row_item);
		setListAdapter(m_EffectItemAdapter);
		
		// A task kept from the previous instance is reattached so its progress and result reach
		// this activity.
		if (getLastNonConfigurationInstance() != null) {
			m_ApplyThread = (ApplyEffectThread) getLastNonConfigurationInstance();
			m_ApplyThread.attachActivity(this);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		if (id == PROGRESS_DIALOG_ID) {
			m_ProgressDlg = new ProgressDialog(this);
			// This title is replaced by the effect name in onPrepareDialog each time the dialog is
			// shown.
			m_ProgressDlg.setTitle("nothing");
			m_ProgressDlg.setMessage(getString(R.string.applying_effect_msg));
			m_ProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_ProgressDlg.setCancelable(true);
			m_ProgressDlg.setIndeterminate(false);
			m_ProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {			
				@Override
				public void onCancel(DialogInterface dialog) {
					// The processing loops check isCancelled between blocks, so a cancel takes
					// effect after the current block.
					m_ApplyThread.cancel(true);
				}
			});
			
			dialog = m_ProgressDlg;
		}
		else {
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Output name is the shared prefix, the absolute value of a random UUID's hash, and
		// ".wav".
		final String FILE_NAME = RobotVoiceActivity.OUTPUT_FILE_PREFIX + Math.abs(UUID.randomUUID().hashCode()) + ".wav";
		EffectParams params = new EffectParams();
		
		params.m_InputPath1 = m_SourceFile;
		params.m_OutputPath = new File(RobotVoiceActivity.getStorageDir(this, RobotVoiceActivity.RECORDINGS_FOLDER), FILE_NAME).getAbsolutePath();
		params.m_EffectType = m_EffectItemAdapter.getItem(position).getEffect();
		params.m_EffectName = m_EffectItemAdapter.getItem(position).getEffectName();
		
		// The constructor attaches this activity; execute passes the same params, which
		// doInBackground stores again.
		m_ApplyThread = new ApplyEffectThread(this, params);
		m_ApplyThread.execute(params);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (m_ApplyThread != null) {
			dialog.setTitle(m_ApplyThread.getParameters().m_EffectName);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		Object obj = null;
		
		// Detaches first so the retained task does not point at the activity being destroyed;
		// onCreate gets it back through getLastNonConfigurationInstance.
		if (m_ApplyThread != null) {
			m_ApplyThread.detachActivity();
			obj = m_ApplyThread;
		}
		
		return obj;
	}

}
