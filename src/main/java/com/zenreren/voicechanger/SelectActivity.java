/*
 * Presents ten tappable effect panels and, on a tap, turns the recorded input WAV into an effect
 * WAV, then opens PlayActivity or shows the error in a toast. initialize sets up the working
 * folder in dataPath, the panel listeners, the progress dialog and the ads. Each tap starts an
 * ApplyEffectTask, whose background step runs applyEffect and stores any failure in effectError
 * for the UI-thread step to read. Every effect method opens a WaveReader and a WaveWriter, streams
 * samples in chunks and closes both in a finally block; RobotMouse and Evil chain two methods
 * through a temp file. An AdMob interstitial is shown only on some launches, counted in shared
 * preferences, with AppLovin as the fallback.
 */
package com.zenreren.voicechanger;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.zenrofen.jl.EchoEffect;
import com.zenrofen.jl.PitchShifter;
import com.zenrofen.jl.WaveReader;
import com.zenrofen.jl.WaveWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SelectActivity extends Activity implements View.OnClickListener {

    /**
     * Panels are mapped to effects only by identity checks in onClick, not by their numbering.
     */
    private RelativeLayout affect1_relative,affect2_relative,affect3_relative,affect4_relative,affect5_relative,
            affect6_relative,affect7_relative,affect8_relative,affect9_relative,affect10_relative;

    /** VARIABLES **/

    private String dataPath;
    /**
     * Shown in onClick and cancelled in onPostExecute; it is not cancelable, so it stays up until
     * the task ends.
     */
    private ProgressDialog pd;
    /**
     * Rebuilt on every applyEffect call; both paths sit in dataPath.
     */
    private EffectParams e_Params;
    // Set when the last effect could not be written.
    private Exception effectError;
    /**
     * slow is a resample factor, while alien and deep are pitch factors passed to
     * applyPitchEffect.
     */
    final float slow = 0.5f, alien = 2.0f, deep = 0.7f;

    private RelativeLayout adBannerRelative;
    private AppLovinSdk sdk;
    private AppLovinAdView adView;

    /**
     * Built only in showLoadingDialog, which runs just before the interstitial is loaded, so the
     * ad callbacks can dismiss it.
     */
    private Dialog dialog = null;
    private SharedPreferences prefs = null;

    /**
     * Created only on launches where the ad counter triggers.
     */
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;

    private com.facebook.ads.InterstitialAd FBInterstitialAd;
    private com.facebook.ads.AdView FBAdView;

    /**
     * applyEffect's switch chooses the processing for each value; onClick ties each value to a
     * panel.
     */
    private enum EffectType {
        Chipmunk, Alien, Slow, Deep, Echo, Reverse, Robot, Normal, RobotMouse, Evil
    }

    /** EFFECT PARAMS **/

    private class EffectParams {
        public String m_InputPath;
        public String m_OutputPath;
    }

    /**
     * Runs once from onCreate after the layout is set. The banner needs adBannerRelative found
     * first, and makeDir must set dataPath before any panel can start an effect.
     */
    private void initialize() {

        sdk = AppLovinSdk.getInstance(this) ;
        AppLovinSdk.initializeSdk(this) ;

        adBannerRelative = (RelativeLayout) findViewById(R.id.ad_banner_relative);

        showAdmobAdvertisement();

        FBInterstitialAd = new com.facebook.ads.InterstitialAd(this, getString(R.string.FB_InterstitialAd_unit_id));

        /** INITIALIZE VARIABLE **/

            makeDir();
            affect1_relative = (RelativeLayout) findViewById(R.id.affect1_relative);
            affect2_relative = (RelativeLayout) findViewById(R.id.affect2_relative);
            affect3_relative = (RelativeLayout) findViewById(R.id.affect3_relative);
            affect4_relative = (RelativeLayout) findViewById(R.id.affect4_relative);
            affect5_relative = (RelativeLayout) findViewById(R.id.affect5_relative);
            affect6_relative = (RelativeLayout) findViewById(R.id.affect6_relative);
            affect7_relative = (RelativeLayout) findViewById(R.id.affect7_relative);
            affect8_relative = (RelativeLayout) findViewById(R.id.affect8_relative);
            affect9_relative = (RelativeLayout) findViewById(R.id.affect9_relative);
            affect10_relative = (RelativeLayout) findViewById(R.id.affect10_relative);

            affect1_relative.setOnClickListener(SelectActivity.this);
            affect2_relative.setOnClickListener(SelectActivity.this);
            affect3_relative.setOnClickListener(SelectActivity.this);
            affect4_relative.setOnClickListener(SelectActivity.this);
            affect5_relative.setOnClickListener(SelectActivity.this);
            affect6_relative.setOnClickListener(SelectActivity.this);
            affect7_relative.setOnClickListener(SelectActivity.this);
            affect8_relative.setOnClickListener(SelectActivity.this);
            affect9_relative.setOnClickListener(SelectActivity.this);
            affect10_relative.setOnClickListener(SelectActivity.this);

        // Clicks are only dispatched after onCreate returns, so the dialog exists before onClick
        // shows it.
        pd = new ProgressDialog(this);
        pd.setMessage("Generating effect ...");
        pd.setCancelable(false);

        // Called last, so the full-screen loading dialog it may open covers the finished layout.
        handleAdLoading();
    }

    /**
     * The stored counter starts at 1 and is raised on each call. For example, with ad_count 3, a
     * stored 1 becomes 2 and is saved; on the next call 2 becomes 3, which divides evenly, so the
     * counter resets to 1 and an ad loads. That gives one ad every ad_count - 1 launches.
     */
    private void handleAdLoading() {

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        int counter = prefs.getInt("ad_counter", 1);

        counter++;

        if(counter % getResources().getInteger(R.integer.ad_count) == 0) {

            prefs.edit().putInt("ad_counter", 1).apply();

            mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.interstitialID));

            // Covers the screen until one of the listener callbacks dismisses it.
            showLoadingDialog();

            AdRequest adRequest = new AdRequest.Builder().build();

            mInterstitialAd.loadAd(adRequest);

            // Both callbacks dismiss the loading dialog first. A failed load shows an AppLovin
            // interstitial instead, and a successful load shows the AdMob one at once.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    dialog.dismiss();

                    AppLovinInterstitialAd.show(SelectActivity.this);

                }

                @Override
                public void onAdLoaded() {
                    dialog.dismiss();
                    mInterstitialAd.show();
                    super.onAdLoaded();
                }
            });

        } else {
            prefs.edit().putInt("ad_counter", counter).apply();
        }


    }

    /**
     * Full-screen theme without a title bar; it is kept in the field so the ad listener can
     * dismiss it.
     */
    private void showLoadingDialog() {

        dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        dialog.setContentView(R.layout.loadingdialog);

        dialog.show();

    }

    /** APPLY EFFECTS **/

    private void applyEffect(EffectType effectType) {

        // Runs on the AsyncTask's background thread, so it must not touch views; results go to the
        // output file and effectError.
        e_Params = new EffectParams();
        e_Params.m_InputPath = dataPath + "/" + IConstants.INPUT_FILE_NAME;
        e_Params.m_OutputPath = dataPath + "/" + IConstants.OUTPUT_FILE_NAME;
        // The two-step effects pass their first result on through this file.
        String tempPath = dataPath + "/current_tmp.wav";
        // Cleared so that a failure from an earlier tap does not block this one.
        effectError = null;

        try {
            // Chipmunk and Slow resample by 2.0 and 0.5. Echo uses delay 250 with decay 0.5, and
            // Robot uses delay 20 with decay 0.8. Deep and Alien shift pitch by 0.7 and 2.0, and
            // Normal copies the samples as they are.
            switch (effectType) {
                case Chipmunk:
                    applyResampleEffect(e_Params.m_InputPath,
                            e_Params.m_OutputPath, 2.0f);
                    break;

                case Echo:
                    applyEchoEffect(e_Params.m_InputPath,
                            e_Params.m_OutputPath, 250, .5f);
                    break;

                case Deep:
                    applyPitchEffect(e_Params.m_InputPath,
                            e_Params.m_OutputPath, deep);
                    break;

                case Normal:
                    applyNormalEffect(e_Params.m_InputPath,
                            e_Params.m_OutputPath);
                    break;

                case Reverse:
                    applyReverseEffect(e_Params.m_InputPath,
                            e_Params.m_OutputPath);
                    break;

                case Robot:
                    applyEchoEffect(e_Params.m_InputPath,
                            e_Params.m_OutputPath, 20, 0.8f);
                    break;

                case Slow:
                    applyResampleEffect(e_Params.m_InputPath,
                            e_Params.m_OutputPath, slow);
                    break;

                case Alien:
                    applyPitchEffect(e_Params.m_InputPath,
                            e_Params.m_OutputPath, alien);
                    break;

                case RobotMouse:
                    // Chipmunk, then Robot.
                    applyResampleEffect(e_Params.m_InputPath, tempPath, 2.0f);
                    applyEchoEffect(tempPath, e_Params.m_OutputPath, 20, 0.8f);
                    break;

                case Evil:
                    // Deep, then Echo.
                    applyPitchEffect(e_Params.m_InputPath, tempPath, deep);
                    applyEchoEffect(tempPath, e_Params.m_OutputPath, 250, .5f);
                    break;
            }
        } catch (Exception ex) {
            // Any exception from either step lands here. The task then shows its message instead
            // of opening PlayActivity.
            Log.e("ERROR", ex.getMessage(), ex);
            effectError = ex;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** EFFECT **/

    private void applyPitchEffect(String inPath, String outPath, float pitch)
            throws FileNotFoundException, IOException {

        // Output is written at the input's sample rate, with the same writer arguments as every
        // other effect.
        WaveReader wavein = null;
        WaveWriter waveout = null;

        try {
            // Open input WAV file.
            wavein = new WaveReader(inPath);
            // Open output WAV file.
            waveout = new WaveWriter(wavein.getSampleFreq(), 1, 16, outPath);

            final int BUFFER_SIZE = 1000;
            // Each chunk of up to 1000 samples goes through the shifter and out into an array of
            // the same size.
            PitchShifter shifter = new PitchShifter(1024);

            float buffer[] = new float[BUFFER_SIZE];
            float out[] = new float[BUFFER_SIZE];

            int samplesRead = 0;
            int sampleFreq = wavein.getSampleFreq();

            // readSamples returns how many samples it filled; passing samplesRead on handles a
            // short final chunk, and the loop stops once nothing is read.
            while ((samplesRead = wavein.readSamples(buffer, 0, buffer.length)) > 0) {
                shifter.process(pitch, samplesRead, sampleFreq, buffer, out);
                waveout.writeSamples(out, samplesRead);
            }
        } finally {
            // Both files are closed even when a step throws; if the WaveWriter constructor fails,
            // the reader is still closed because it is already non-null.
            if (wavein != null)
                wavein.closeFile();

            if (waveout != null)
                waveout.closeFile();
        }
    }

    private void applyEchoEffect(String inPath, String outPath, int delay,
                                 float decay) throws FileNotFoundException, IOException {
        WaveReader wavein = null;
        WaveWriter waveout = null;

        try {
            // Open input WAV file.
            wavein = new WaveReader(inPath);
            // Open output WAV file.
            waveout = new WaveWriter(wavein.getSampleFreq(), 1, 16, outPath);

            EchoEffect effect = new EchoEffect(delay, decay, wavein.getSampleFreq());
            // The chunk size comes from the effect itself, so every process call gets at least the
            // number of samples the echo needs.
            final int BUFFER_SIZE = effect.getMinimumSampleCount();

            float buffer[] = new float[BUFFER_SIZE];
            float out[] = new float[BUFFER_SIZE];

            int samplesRead = 0;
            while ((samplesRead = wavein.readSamples(buffer, 0, buffer.length)) > 0) {
                effect.process(buffer, out, samplesRead);
                waveout.writeSamples(out, samplesRead);
            }
        } finally {
            if (wavein != null)
                wavein.closeFile();

            if (waveout != null)
                waveout.closeFile();
        }
    }

    private void applyNormalEffect(String inPath, String outPath)
            throws FileNotFoundException, IOException {

        WaveReader wavein = null;
        WaveWriter waveout = null;

        try {
            // Open input WAV file.
            wavein = new WaveReader(inPath);
            // Open output WAV file.
            waveout = new WaveWriter(wavein.getSampleFreq(), 1, 16, outPath);

            // Samples pass through unchanged in chunks of 8000.
            final int BUFFER_SIZE = 8000;

            float buffer[] = new float[BUFFER_SIZE];

            int samplesRead = 0;

            while ((samplesRead = wavein.readSamples(buffer, 0, buffer.length)) > 0) {
                waveout.writeSamples(buffer, samplesRead);
            }
        } finally {
            if (wavein != null)
                wavein.closeFile();

            if (waveout != null)
                waveout.closeFile();
        }
    }

    /**
     * Keeps one input sample per output slot, at index i / (1 / multiplier). With multiplier 2.0
     * and a full 1000-sample chunk, 500 samples are written, taken from indexes 0, 2, 4 and so on.
     * With 0.5, 2000 are written and each input sample is repeated twice.
     */
    private void applyResampleEffect(String inPath, String outPath,
                                     float multiplier) throws FileNotFoundException, IOException {
        WaveReader wavein = null;
        WaveWriter waveout = null;

        try {
            wavein = new WaveReader(inPath);
            waveout = new WaveWriter(wavein.getSampleFreq(), 1, 16, outPath);

            final int BUFFER_SIZE = 1000;

            float buffer[] = new float[BUFFER_SIZE];
            // Sized for a full chunk: 1000 / 2.0 gives 500 and 1000 / 0.5 gives 2000, matching
            // numSamples on full reads.
            float out[] = new float[(int) (BUFFER_SIZE / multiplier)];

            int samplesRead = 0;
            while ((samplesRead = wavein.readSamples(buffer, 0, buffer.length)) > 0) {
                // On a short last chunk the count is truncated; for example, 7 samples at 2.0 give
                // 3 outputs, from indexes 0, 2 and 4.
                final int numSamples = (int) (samplesRead / multiplier);
                for (int i = 0; i < numSamples; i++) {
                    out[i] = buffer[(int) (i / (1.0f / multiplier))];
                }

                waveout.writeSamples(out, numSamples);
            }
        } finally {
            if (wavein != null)
                wavein.closeFile();

            if (waveout != null)
                waveout.closeFile();
        }
    }

    /**
     * Walks the input from its end to its start in blocks of up to 1000 samples and writes each
     * block reversed. With 2500 samples it reads from 1500, then from 500, and the last pass
     * shrinks to 500 samples read from 0.
     */
    private void applyReverseEffect(String inPath, String outPath)
            throws FileNotFoundException, IOException {

        WaveReader wavein = null;
        WaveWriter waveout = null;

        try {
            wavein = new WaveReader(inPath);
            waveout = new WaveWriter(wavein.getSampleFreq(), 1, 16, outPath);

            final int INP_BUFFER_SIZE = 1000;

            int sampleCount = wavein.getSampleCount();
            // Counts the samples still to be read; outCounter counts the samples already written.
            int inpBufCounter = sampleCount;
            int outCounter = 0;

            float inpBuffer[] = new float[INP_BUFFER_SIZE];
            float outBuffer[] = new float[INP_BUFFER_SIZE];

            int samplesRead = 0;

            while (inpBufCounter > 0) {
                int numSamples = INP_BUFFER_SIZE;

                // Number of remaining samples is smaller than input buffer?
                if (inpBufCounter < inpBuffer.length) {
                    numSamples = inpBufCounter;

                }
                int i;
                // Seeks to the start of the next block back from the end: sampleCount minus what
                // is already written minus this block's size.
                wavein.seekSample(sampleCount - outCounter - numSamples);
                samplesRead = wavein.readSamples(inpBuffer, 0, numSamples);

                for (i = 0; i < samplesRead; i++) {
                    // Reverses the block in place order, so the last sample read is written first.
                    outBuffer[i] = inpBuffer[samplesRead - 1 - i];
                }

                waveout.writeSamples(outBuffer, samplesRead);

                outCounter += samplesRead;
                inpBufCounter -= samplesRead;
            }
        } finally {
            if (wavein != null)
                wavein.closeFile();

            if (waveout != null)
                waveout.closeFile();
        }
    }

    /** MAKE NEW DIR **/

    public void makeDir() {
        // Working folder at the external storage root, named after this class's package; effects
        // read and write their files here.
        dataPath = "" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        dataPath = dataPath + getClass().getPackage().getName();

        File dir = new File(dataPath);
        // File.delete removes only an empty directory, so a folder that already holds files stays
        // as it is, and mkdir on it then returns false.
        if (dir.exists()) {
            dir.delete();
            dir.mkdir();
        } else
            dir.mkdir();
    }

    /**
     * A smart-size AdMob banner replaces anything already in the banner container.
     */
    private void showAdmobBanner() {

        com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.admobpublisherID));

        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

        adBannerRelative.removeAllViews();
        adBannerRelative.addView(adView);

    }

    private void showAdmobAdvertisement() {

        showAdmobBanner();
    }

    /**
     * The layout must be set before initialize, since initialize looks up its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);

        initialize();
    }

    @Override
    public void onClick(View v) {
        // The progress dialog goes up before the task is queued, so it is visible for the whole
        // run.
        pd.show();
        if(v == affect1_relative) {
            new ApplyEffectTask().execute(EffectType.Chipmunk);
        } else if(v == affect2_relative) {
            new ApplyEffectTask().execute(EffectType.Alien);
        } else if(v == affect3_relative) {
            new ApplyEffectTask().execute(EffectType.Slow);
        } else if(v == affect4_relative) {
            new ApplyEffectTask().execute(EffectType.Deep);
        }else if(v == affect5_relative) {
            new ApplyEffectTask().execute(EffectType.Echo);
        }else if(v == affect6_relative) {
            new ApplyEffectTask().execute(EffectType.Reverse);
        }else if(v == affect7_relative) {
            new ApplyEffectTask().execute(EffectType.Robot);
        }else if(v == affect8_relative) {
            new ApplyEffectTask().execute(EffectType.Normal);
        }else if(v == affect9_relative) {
            new ApplyEffectTask().execute(EffectType.RobotMouse);
        }else if(v == affect10_relative) {
            new ApplyEffectTask().execute(EffectType.Evil);
        }
    }


    private void loadFBFullScreenAd() {

        FBInterstitialAd.loadAd();

    }

    /**
     * doInBackground runs applyEffect off the UI thread, and onPostExecute runs on the UI thread
     * afterwards. This order lets effectError, written in the background, be read safely once the
     * run ends.
     */
    private class ApplyEffectTask extends AsyncTask<EffectType, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(EffectType... params) {
            applyEffect(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed before either outcome, so it never stays up after a failure.
            pd.cancel();
            // PlayActivity is started only when the effect was written.
            if (effectError != null) {
                Toast.makeText(SelectActivity.this, "Cannot apply effect: " + effectError.getMessage(),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Starts PlayActivity with no extras.
            startActivity(new Intent(getApplicationContext(), PlayActivity.class));
        }
    }
}
