/*
 * Compound view that holds its content in a text box and switches to a record-and-play panel when
 * the content ends in "=", as Base64-encoded audio does when padded. record() opens the microphone
 * for 44.1 kHz stereo 16-bit PCM and starts a RecorderThread. The thread appends reads to a static
 * byte stream until it is stopped or 30 seconds pass. stopRecord() joins the thread, releases the
 * recorder and writes the bytes to the text box as Base64; play() decodes them into an AudioTrack.
 * The recorder, buffer, stream, thread and isRecording are static, so only one instance records at
 * a time, and localIsRecording marks the instance that owns the recording.
 */
package crystal.views;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import crystal.android.library.R;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;

@Deprecated
public class AudioTextView extends LinearLayout {

	/**
	 * True while any instance is recording; blocks record and play on every other instance.
	 */
	private static boolean isRecording=false;

	private boolean localIsRecording=false;
	
	//Start recoding setup
	public static int samples;
	private static final int AUDIO_BUFFER_SAMPLE_SIZE=800;
	private static  final int RECORDER_SAMPLERATE = 44100;
	private static  final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_STEREO;
	private static  final int MAX_RECORD_TIME_IN_SEC=30;
	private static  final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * The platform's minimum buffer for this rate and format; used both to size the recorder and
	 * as the length of each read.
	 */
	private int bufferSize = 0;
	public static AudioRecord audioRecoder;
	private static byte audiobuffer[];
	public static ByteArrayOutputStream recordBytes;
	/**
	 * Deadline set by record() and checked by the recorder thread on each loop pass.
	 */
	public static Date endRecorderTime;
	public static RecorderThread recorderThread;
	private AudioTrack audioTrack;
	
	/**
	 * Created on the thread that builds the view, so work posted here by the recorder thread runs
	 * on that thread.
	 */
	private Handler handler=new Handler();
	//End recoding setup
	
	
	//UI
	public View layoutAudioMode;
	public View layoutContent;
	public ImageButton buttonRecord;
	private ImageButton buttonPlay;
	public ImageButton buttonTextMode;
	public EditText editContent;
	//End UI
	
	public AudioTextView(Context context, AttributeSet attrs) {
		
		super(context,attrs);
		
		bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
		
		LayoutInflater inflate=LayoutInflater.from(getContext());
		
		inflate.inflate(R.layout.audio_record_layout, this);
		
		layoutAudioMode= (LinearLayout) findViewById(R.id.layoutAudioMode);
		layoutContent= (LinearLayout) findViewById(R.id.layoutContent);
		buttonRecord= (ImageButton) findViewById(R.id.buttonRecord);
		buttonPlay= (ImageButton) findViewById(R.id.buttonPlay);
		buttonTextMode= (ImageButton) findViewById(R.id.buttonTextMode);
		editContent= (EditText) findViewById(R.id.editContent);
		
		buttonRecord.setVisibility(View.GONE);//Remove this line to enable record feature.
		buttonRecord.setOnClickListener(new OnClickListener(){	
			@Override
			public void onClick(View v) {

				// Another instance holds the shared recording, so this one only shows a message.
				if (isRecording && !localIsRecording) {
					
					Toast.makeText(AudioTextView.this.getContext(), "Recording...", 3000).show();
					
					return;
				}

				// The same button starts or stops, depending on whether this instance is
				// recording.
				if (!localIsRecording) {
					record();
				} else {
					stopRecord();
				}
			}
		});
		
		
		buttonPlay.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Play is refused while any instance records, because playback and recording share
				// the static state.
				if (isRecording) {
					
					Toast.makeText(AudioTextView.this.getContext(), "Recording...", 3000).show();
					
					return;
				}
				
				if(!localIsRecording)
					play();
			}
		});
		
		buttonTextMode.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				switchToTextMode();
			}
			
		});
		
		
	}

	public void switchToTextMode() {
		layoutAudioMode.setVisibility(View.GONE);
		editContent.setVisibility(View.VISIBLE);

		// Content that looks like encoded audio is cleared, so the user starts from an empty box
		// rather than editing Base64 text.
		if (getContent().endsWith("=")) {
			editContent.setText("");
		}
	}

	public void switchToAudioMode() {
		layoutAudioMode.setVisibility(View.VISIBLE);
		editContent.setVisibility(View.GONE);
	}
	
	public void setContent(String content){
		
		editContent.setText(content);
		
		// The same "=" test as switchToTextMode picks the panel for the new content.
		if(content.endsWith("=")){
			
			switchToAudioMode();
		}
		else{
			
			switchToTextMode();
		}
	}
	
	public String getContent(){
		
		return editContent.getText().toString();
	}

	public void record() {

		isRecording = true;
		localIsRecording = true;
		
		switchToAudioMode();
		
		// Play and text mode stay disabled until stopRecord enables them again, so the content
		// cannot change mid-recording.
		buttonPlay.setEnabled(false);
		buttonTextMode.setEnabled(false);
		buttonRecord.setImageResource(R.drawable.ic_stop);
		
		
		
		
		// A new recorder is built for every recording, because stopRecord releases the previous
		// one.
		audioRecoder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				RECORDER_SAMPLERATE, RECORDER_CHANNELS,
				RECORDER_AUDIO_ENCODING, bufferSize);
		
		//start recoding..
		audiobuffer= new byte[bufferSize];
		audioRecoder.startRecording();
		
		//Max Recording time is 30 sec
		Calendar calendar=Calendar.getInstance();
		// Sets the 30-second deadline that lets the thread end the recording on its own.
		calendar.add(Calendar.SECOND, MAX_RECORD_TIME_IN_SEC);
		endRecorderTime=calendar.getTime();
		
		recordBytes=new ByteArrayOutputStream();//stored recoding bytes..
	
				
		// A new thread each time, since a finished Thread cannot be started again.
		recorderThread=new RecorderThread();
		
		recorderThread.start();
	}

	public void stopRecord() {

		// Clearing isRecording before stopping the thread means the thread, once its loop ends,
		// sees false and does not post a second stopRecord.
		isRecording = false;
		localIsRecording = false;

		buttonPlay.setEnabled(true);
		buttonTextMode.setEnabled(true);
		buttonRecord.setImageResource(R.drawable.ic_recoder);
		
		// After a timeout the thread has already marked itself stopped, so only a manual stop
		// needs to signal it.
		if(!recorderThread.isStopped()){
			
			recorderThread.stopThread();
		}
		
		// Waits out the read in progress, so its bytes are kept and the recorder is not released under it.
		try {
			recorderThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Runs only after join, when no read can still be using the recorder.
		audioRecoder.stop();
		audioRecoder.release();
		
		byte[] recordedBytes=recordBytes.toByteArray();
		
		// NO_WRAP keeps the string on one line. When padded, it ends in "=", the mark setContent
		// uses to choose audio mode.
		String RecordedBytesBas64=Base64.encodeToString(recordedBytes, Base64.NO_WRAP);
		
		
		editContent.setText(RecordedBytesBas64); // store the audio in edit text
				
	}

	public void play() {
		
		if(isRecording)
			return;
		
		// The content is the Base64 of record()'s PCM, played once from a static buffer.
		byte[] audio=Base64.decode(getContent(), Base64.DEFAULT);
		// Empty content decodes to no bytes and plays nothing.
		if(audio.length==0)
			return;
		// The previous track is released before a new one replaces it, so repeated plays do not
		// pile up tracks.
		if(audioTrack!=null)
			audioTrack.release();
		// Stereo 16-bit output at the recording rate matches the recorded PCM. The buffer size
		// equals the data length because MODE_STATIC plays one preloaded buffer.
		audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC, RECORDER_SAMPLERATE, AudioFormat.CHANNEL_OUT_STEREO,
				RECORDER_AUDIO_ENCODING, audio.length, AudioTrack.MODE_STATIC);
		audioTrack.write(audio, 0, audio.length);
		audioTrack.play();
	}
	
	public class RecorderThread extends Thread{

		/**
		 * Volatile because the UI thread sets it while this thread reads it in its loop.
		 */
		private volatile boolean stopped=false;
		
		@Override
		public void run() {
			
			// The loop runs until stopThread is called or the time limit passes. Each blocking read
			// takes up to bufferSize bytes, and a non-positive read count is not written.
			while(!stopped && endRecorderTime.after(new Date())){
				
				// Byte count of this read into the shared buffer.
				samples = audioRecoder.read(audiobuffer, 0, bufferSize);
				
				if (samples > 0) {
					recordBytes.write(audiobuffer, 0, samples);
					
				}
				
			}
			
				
			
			// Marks the thread finished, so a stopRecord posted after a timeout skips stopThread
			// and goes straight to join.
			stopped=true;
			
			// Still true only when the time limit ended the loop. In that case stopRecord is
			// posted to the handler's thread to finish the recording there.
			if(isRecording){
				handler.post(new Runnable(){

					@Override
					public void run() {
						stopRecord();						
					}
					
				});
			}
		}
		
		public void stopThread(){
			
			stopped=true;
		}

		public boolean isStopped(){
			
			return stopped;
		}
		
	}


	@Override
	protected void onDetachedFromWindow() {
		
		super.onDetachedFromWindow();
		
		// Only asks the thread to end. If a recording is live, isRecording is still true, so the
		// thread's exit posts stopRecord through the handler.
		if(recorderThread!=null){
			
			recorderThread.stopThread();
		}
	}
	

}
