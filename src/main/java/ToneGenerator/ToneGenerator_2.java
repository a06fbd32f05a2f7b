/*
 * Plays a sine test tone on the left, the right or both channels. playSoundWithProperty chooses
 * the frequency and level, genTone fills a 16-bit PCM buffer, and playSound loads the buffer into
 * a static AudioTrack and starts a one-second timer. When the timer finishes, it releases the
 * track, clears the reference and calls listener.didFinishPlay if a listener is set.
 */
package ToneGenerator;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.CountDownTimer;
import android.util.Log;

public class ToneGenerator_2 {
     private final int duration = 2; // seconds
private final int sampleRate = 32000;
/**
 * 2 s times 32000 gives 64000 samples, but playSound writes only numSamples bytes, which is 32000
 * samples or 1 s, matching the timer.
 */
private final int numSamples = duration * sampleRate;
private final double sample[] = new double[numSamples];
private double freqOfTone = 250; // 250, 500, 1000, 2000, 4000 or 8000 Hz


private final byte generatedSnd[] = new byte[2 * numSamples];
private int dB = 30;

private int state = 0;
private int count=0;

AudioTrack audioTrack;
private boolean isPlaying=false;

public ToneGenerator_2() {
}




public void playSoundWithProperty(int volume,int freqIndex,int side){
    // Each volume step adds 5 to dB, and genTone scales by dB*300, so volume 6 gives amplitude
    // 9000; only volumes up to 21 keep the amplitude within a short's 32767.
    dB = volume*5;
    // A freqIndex outside 0..5 keeps the previous frequency, which starts at 250 Hz.
    switch(freqIndex){
        case 0:freqOfTone=250;break;
        case 1:freqOfTone=500;break;
        case 2:freqOfTone=1000;break;
        case 3:freqOfTone=2000;break;
        case 4:freqOfTone=4000;break;
        case 5:freqOfTone=8000;break;
    }
    
    genTone();
    playSound(side);
}


private void playSound(int side){
    // A tone still playing gives way: its timer stops and its track is released.
    if(audioTrack!=null){
        timer.cancel();
        audioTrack.release();
    }
    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
AudioFormat.CHANNEL_CONFIGURATION_MONO,
AudioFormat.ENCODING_PCM_16BIT, numSamples,
AudioTrack.MODE_STATIC);
    audioTrack.write(generatedSnd, 0, numSamples);

// Side 6 mutes the right channel and side 7 the left; any other value keeps both gains at their
// defaults.
switch(side){
    case 6:audioTrack.setStereoVolume(1.0f, 0.0f);break;
    case 7:audioTrack.setStereoVolume(0.0f, 1.0f);break;
}
Log.i("PlayCount",count+" ");
count++;
audioTrack.play();
audioTrack.flush();
timer.start();
    System.gc();

}


void genTone(){
// fill out the array
for (int i = 0; i < numSamples; ++i) {
    // The period in samples is sampleRate/freqOfTone, for example 32000/250 = 128 samples per
    // cycle.
    sample[i] = Math.sin(2 * Math.PI * i / (sampleRate/freqOfTone));
}

// convert to 16 bit pcm sound array
// assumes the sample buffer is normalised.
int idx = 0;
for (final double dVal : sample) {
    // scale by the volume
    final short val = (short) (dB * 300 * dVal);
    // in 16 bit wav PCM, first byte is the low order byte
    generatedSnd[idx++] = (byte) (val & 0x00ff);
    // Masking before the unsigned shift gives the high byte, completing the little-endian order
    // that ENCODING_PCM_16BIT expects.
    generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
}
}

/**
 * Because the interval equals the total time, onFinish runs about 1 s after start, and state ends
 * at 0.
 */
CountDownTimer timer = new CountDownTimer(1000, 1000) {
  @Override
  public void onTick(long l) {
      state = 2;
  }

  @Override
  public void onFinish() {
    state = 0;
        audioTrack.release();
        audioTrack = null;
      isPlaying=false;
      if(listener!=null)listener.didFinishPlay();
  }
};
    
    public Listener listener=null;
    public interface Listener{
        void didFinishPlay();
        
    }
}
