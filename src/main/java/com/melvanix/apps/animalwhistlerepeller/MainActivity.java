/*
 * Plays a continuous sine tone whose pitch follows one seek bar and whose loudness follows
 * another, and counts user actions so a full-screen ad is shown now and then. onCreate wires the
 * controls and starts playback at once. start launches a background task that builds an
 * AudioTrack, then fills and writes sample buffers while the shared isPlaying flag stays true.
 * That loop rereads the frequency slider for each sample and the volume bar after each buffer.
 * stop and onStop only clear the flag, so the loop ends after its current buffer and releases the
 * track. Preset buttons, the play button and slider releases all go through CheckInterstitial,
 * whose counter lives in GlobalClass across activity instances.
 */
package com.melvanix.apps.animalwhistlerepeller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity implements OnSeekBarChangeListener {

    private final String TAG = this.getClass().getName();  
    
    private InterstitialAd interstitial;
	private AdView adView;	
	SeekBar sbVolume;
	TextView display;
	SeekBar slider;
	/**
	 * Created in the sound task's onPreExecute; the background loop writes into it and releases it
	 * when playback ends.
	 */
	AudioTrack track;
	/**
	 * Shared between the UI thread and the sound task: the loop keeps generating audio only while
	 * this is true.
	 */
	boolean isPlaying = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        
        try{
        	AdView adView = this.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);	
            
            // On the first creation in the process the ad counter is reset rather than counted;
            // each later recreation counts as one ad-triggering action.
            if (GlobalClass.isFirstRun){
            	GlobalClass.isFirstRun = false;
            	GlobalClass.interstitialIdx = 0;
            } else {            	
            	CheckInterstitial();
            }
              
        	display = findViewById(R.id.display);
    		display.setText("Frequency 5000 Hz");		
    		slider = findViewById(R.id.slider);
    		// Slider progress is used directly as the tone frequency in Hz, so the playable range
    		// is 0 to 30000 Hz.
    		slider.setMax(30000);
    		slider.setProgress(5000);
    		slider.setOnSeekBarChangeListener(this);
    		
    		final Button btnPlay = this.findViewById(R.id.btnPlay);
    		btnPlay.setText(Tools.getStringResource(this,"Play"));    			    		
    		
    		Button btn5 = this.findViewById(R.id.btn5);
    		btn5.setOnClickListener(new OnClickListener() {    			
    			@Override
    			public void onClick(View v) {
    				// Setting progress fires onProgressChanged, which updates the label, and a
    				// running loop picks up the new pitch on its next sample.
    				slider.setProgress(5000);
    				CheckInterstitial();
    			}
    		});
    		
    		Button btn10 = this.findViewById(R.id.btn10);
    		btn10.setOnClickListener(new OnClickListener() {    			
    			@Override
    			public void onClick(View v) {
    				slider.setProgress(10000);  
    				CheckInterstitial();
    			}
    		});
    		
    		Button btn15 = this.findViewById(R.id.btn15);
    		btn15.setOnClickListener(new OnClickListener() {    			
    			@Override
    			public void onClick(View v) {
    				slider.setProgress(15000);   
    				CheckInterstitial();
    			}
    		});
    		
    		Button btn20 = this.findViewById(R.id.btn20);
    		btn20.setOnClickListener(new OnClickListener() {    			
    			@Override
    			public void onClick(View v) {
    				slider.setProgress(20000);   
    				CheckInterstitial();
    			}
    		});
    		
    		Button btn25 = this.findViewById(R.id.btn25);
    		btn25.setOnClickListener(new OnClickListener() {    			
    			@Override
    			public void onClick(View v) {
    				slider.setProgress(25000);    
    				CheckInterstitial();
    			}
    		});
    		
    		Button btn30 = this.findViewById(R.id.btn30);
    		btn30.setOnClickListener(new OnClickListener() {    			
    			@Override
    			public void onClick(View v) {
    				slider.setProgress(30000);   
    				CheckInterstitial();
    			}
    		});    	
    		
    		//change font customs 
    		TextView tvTitle = findViewById(R.id.tvTitle);
    		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/AdvertRegular.ttf");
    		tvTitle.setTypeface(tf);
    		
    		sbVolume = findViewById(R.id.sbVolume);		
    		// Volume is progress divided by this max, so the initial 70 gives a gain of 0.7.
    		sbVolume.setMax(100);	
    		sbVolume.setProgress(70);

    		// Playback starts as soon as the screen is created, so the button is switched to its
    		// Stop label and icon here.
    		isPlaying = true;
			slider.setProgress(5000);
			start();    		
			btnPlay.setText(Tools.getStringResource(this,"Stop"));    
			Drawable d = this.getResources().getDrawable(R.drawable.bottombarstop);
			btnPlay.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);	
			
        }catch(Exception ex){
        	// Any failure during setup is logged and the remaining setup steps are skipped.
        	Log.e(TAG,ex.getMessage());
        }
	}
	
    /**
     * Toggles playback from isPlaying: stopping only clears the flag, starting launches a fresh
     * sound task, and the button label and top icon are swapped to match.
     */
    public void btnPlayOnClick(View v) {
    	CheckInterstitial();
    	try{
    		final Button btnPlay = this.findViewById(R.id.btnPlay);
    		if (isPlaying){
    			stop();
    			btnPlay.setText(Tools.getStringResource(this,"Play"));
    			Drawable d = this.getResources().getDrawable(R.drawable.bottombarplay);
    			btnPlay.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
    		} else {
    			start();
    			btnPlay.setText(Tools.getStringResource(this,"Stop"));    
    			Drawable d = this.getResources().getDrawable(R.drawable.bottombarstop);
    			btnPlay.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
    		}	    			         
        }catch(Exception ex){
        	Log.e(TAG,ex.getMessage());
        }      
    }
    
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Also fires for programmatic changes, so the preset buttons refresh the label too.
		display.setText("Frequency "+ progress + " Hz");	
	}
	/**
	 * Does not touch the AudioTrack; the background loop sees the cleared flag after finishing its
	 * current buffer and then releases the track itself.
	 */
	public void stop() {
		isPlaying = false;
	}
	/**
	 * The flag is set before the task executes, so the loop condition already holds when
	 * doInBackground begins.
	 */
	public void start() {
		isPlaying = true;
		new playSoundTask().execute();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Silences the tone whenever the activity is no longer visible.
		stop();
	}
		
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Only the end of a drag counts toward the ad counter, not each progress step.
		CheckInterstitial();
	}
	
	/**
	 * Needs interstitial to be assigned first; it is only called from CheckInterstitial right
	 * after one is created.
	 */
	public void LoadInterstitial(){
		AdRequest adIrequest = new AdRequest.Builder().build();
		interstitial.loadAd(adIrequest);
	}
	
	// shows an interstitial ad on every fourth call
	private void CheckInterstitial() {
		// Example: starting from 0, the first three calls raise the counter to 1, 2 and 3 and do
		// nothing; the fourth makes it 4, resets it to 0 and requests an ad.
		GlobalClass.interstitialIdx++;
		if (GlobalClass.interstitialIdx > 3){
			GlobalClass.interstitialIdx= 0;
			
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");            
            LoadInterstitial();            
            interstitial.setAdListener(new AdListener() {
                // The ad is shown as soon as it finishes loading, not at a later point chosen by
                // the app.
                public void onAdLoaded() {
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdClosed() {
                }
            });
		}						
	}
	
	public void btnRateOnClick(View v) {
		GoToAppLink(true);			
	}
	
	public void GoToAppLink(boolean isGooglePlay) {
		try {
			try {
				// Tries the store app's own URI scheme first; with no app to handle it,
				// startActivity throws ActivityNotFoundException and the web URL below is tried.
				startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse(new StringBuilder(
								isGooglePlay ? "market://details?id=" : "amzn://apps/android?p=")
								.append(getPackageName())
								.toString()))
						);
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse(new StringBuilder(
								isGooglePlay ? "http://play.google.com/store/apps/details?id=" : "http://www.amazon.com/gp/mas/dl/android?p=")
								.append(getPackageName())
								.toString()))
						);
			}
		} catch(ActivityNotFoundException ex) {			
			// Reached only when neither the store scheme nor the web URL has a handler.
			Toast.makeText(this,
					"You don't have any app that can open this link",
					Toast.LENGTH_SHORT).show();

		}
	}
	
	@Override
    public void onDestroy(){    	
        super.onDestroy();    
    }
	
	/**
	 * Generates the tone: onPreExecute builds and starts a streaming mono 16-bit track at 96000
	 * samples per second on the UI thread, and doInBackground fills and writes 1024-sample buffers
	 * until isPlaying turns false.
	 */
	private class playSoundTask extends AsyncTask<Void, Void, Void> {
    	/**
    	 * Phase in radians, carried across buffers so consecutive buffers join without a jump in
    	 * the waveform.
    	 */
    	float angle = 0;
    	float frequency;
    	float increment;
    	short[] samples = new short[1024];
    	
		@Override
        protected void onPreExecute() {
            // Using the smallest buffer the device accepts for this format keeps the delay between
            // writing samples and hearing them short.
            int minSize = AudioTrack.getMinBufferSize(96000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
            		AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 96000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
            		AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
            track.play(); 
        }
		@Override
	    protected Void doInBackground(Void... params) {
	    	while (isPlaying){
              try{
            	  for(int i = 0; i < samples.length; i++) {
                	  // Frequency is read for every sample, so a slider move takes effect
                	  // mid-buffer; at 5000 Hz the phase step is 2π·5000/96000 ≈ 0.327 rad, about
                	  // 19.2 samples per cycle.
                	  frequency = slider.getProgress();
                      increment = (float)(2*Math.PI)*frequency / 96000;
        			  // The sine value in -1..1 is scaled to the signed 16-bit range, peaking at
        			  // 32767.
        			  samples[i] = (short)((float)Math.sin(angle) * Short.MAX_VALUE);
        			  // Wrapping the phase into 0..2π keeps the float small, so its precision does
        			  // not degrade during long playback.
        			  angle = (angle + increment) % (float)(2*Math.PI);
            	  }
            	  // In streaming mode this write blocks until the data fits in the track, which
            	  // paces the loop to the playback rate; one 1024-sample buffer lasts about 10.7
            	  // ms at 96000 Hz.
            	  track.write(samples, 0, samples.length);       
                  // Volume is applied once per buffer as a 0..1 gain on both channels.
                  float volume = (float)sbVolume.getProgress() / (float)sbVolume.getMax();
                  track.setStereoVolume(volume, volume);
              }catch(Exception ex){
              	
              }	    	
	    	}		    	
	    	// Releasing here, after the loop exits, frees the track only once the last write has
	    	// returned.
	    	track.release();
	    	return null;
	    }  
    }
}
