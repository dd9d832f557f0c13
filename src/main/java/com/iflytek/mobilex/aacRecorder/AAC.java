/*
 * Records mono 16-bit PCM from the microphone on its own thread, encodes it with a native AAC
 * encoder and writes the result to a file, reporting errors and the final idle state to an
 * AACAudioManager. start() opens the recorder by trying sample rates in order and reads a first
 * chunk. Only if that succeeds does it launch run(). run() reads chunks, encodes whole frames and
 * carries leftover bytes forward until stop() clears the volatile isStart flag or a read fails.
 * Volume and elapsed time can be polled from other threads while run() is working.
 */
package com.iflytek.mobilex.aacRecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.iflytek.croods.AACEncoder;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.AudioCode;
import com.iflytek.mobilex.utils.StreamUtils;

import java.io.FileOutputStream;
import java.io.IOException;

public class AAC implements Runnable {
    private final static String TAG = AAC.class.getSimpleName();
    private String mFileName;
    private int minBufferSize;
    private int bufferSize;
    private long hAac;
    /**
     * This array is static, so it is shared by all instances. Rates are tried in order, and the
     * first one that opens is used.
     */
    private static int[] sampleRates = {16000, 44100, 22050, 11025, 8000, 4000};
    private AudioRecord recordInstance;
    private AACEncoder aacEncoder;
    private byte[] tempBuffer;
    private volatile boolean isStart = false;
    private AACAudioManager mAudioManager;
    private volatile int volume = 0;
    private int bufferRead = -1;
    private int remain;
    private long mStartTime = 0;
    private long mVoicePosition = 0;

    /**
     * Overwrites the first rate to try. Because the array is static, the change also applies to
     * every later instance. It must be called before start() to have any effect.
     */
    public AAC sampleRateInHz(int sampleRate) {
        sampleRates[0] = sampleRate;
        return this;
    }

    public AAC(String fileName, AACAudioManager audioManager) {
        mAudioManager = audioManager;
        mFileName = fileName;

    }

    /**
     * Clears the read state so that a restarted instance does not carry over an old leftover
     * count. The thread is only started after the first read succeeded, so run() begins with
     * bufferRead greater than 0.
     */
    public boolean start() {

        bufferRead = -1;
        remain = 0;
        isStart = openRecorder();
        if (isStart) {
            new Thread(this).start();
        }

        return isStart;
    }

    private boolean openRecorder() {
        boolean isOpen = false;
        // Any exception while setting up a rate closes what was opened and moves on to the next
        // rate. The loop breaks at the first rate that starts recording.
        for (int i = 0; i < sampleRates.length; i++) {
            try {
                aacEncoder = new AACEncoder();
                //hAac 由native层编码参数创建后的结构指针
                hAac = aacEncoder.open(sampleRates[i], 1);
                minBufferSize = AudioRecord.getMinBufferSize(sampleRates[i], AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // Keeps each read at no less than 2048 bytes, even when the platform minimum is
                // smaller.
                minBufferSize = minBufferSize < 2048 ? 2048 : minBufferSize;
                // One encoder frame in bytes at 16 bits per sample, e.g. 1024 input samples give
                // 2048 bytes. The read buffer also has room for the part of a frame kept from the
                // last read.
                bufferSize = ((aacEncoder.inputSamples * 16) / 8);
                // Leftover bytes are always fewer than bufferSize, and each read adds at most
                // minBufferSize bytes after them, so this size holds both.
                tempBuffer = new byte[minBufferSize + bufferSize];
                recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRates[i], AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                recordInstance.startRecording();
                isOpen = true;
            } catch (Exception e) {
                isOpen = false;
                closeRecorder();
                continue;
            }
            break;
        }
        // A first read of zero or fewer bytes is reported as PERMISSION_ERROR. If no rate opened,
        // the error is INTERNAL_ERROR instead.
        if (recordInstance != null && isOpen) {
            //读取首段录音数据
            bufferRead = recordInstance.read(tempBuffer, 0, minBufferSize);
            //如果录音过程报错，返回
            if (bufferRead <= 0) {
                closeRecorder();
                mAudioManager.setError(AudioCode.PERMISSION_ERROR);
                return false;
            }
            return true;
        }
        closeRecorder();
        mAudioManager.setError(AudioCode.INTERNAL_ERROR);
        return false;
    }

    public void stop() {
        isStart = false;
    }

    /**
     * 返回的是语音时长
     *
     * @return 语音时长（毫秒）
     */
    public long getCurrentPosition() {
        // While recording, the duration is recomputed on each call. After stopping, the last
        // computed value is returned.
        if (isStart)
            mVoicePosition = System.currentTimeMillis() - mStartTime;
        return mVoicePosition;
    }


    /**
     * After the first call the recorder is nulled, so later calls skip it. stop() is only called
     * on a recorder that reached STATE_INITIALIZED.
     */
    private void closeRecorder() {
        isStart = false;
        if (null != recordInstance) {
            if (recordInstance.getState() == AudioRecord.STATE_INITIALIZED) {
                recordInstance.stop();
            }
            recordInstance.release();
            recordInstance = null;
        }
        if (null != aacEncoder) {
            aacEncoder.close(hAac);
        }
    }

    @Override
    public void run() {
        // The duration is measured from the moment the thread starts, not from start().
        mStartTime = System.currentTimeMillis();
        mVoicePosition = 0;
        FileOutputStream outfileWriter = null;
        try {
            outfileWriter = new FileOutputStream(mFileName);
            while (true) {

                // stop() takes effect here, after the current chunk has been encoded and written.
                if (!isStart) {
                    break;
                }
                if (bufferRead > 0) {
                    // Only whole frames are encoded, e.g. 4096 / 2048 gives 2 frames per read. The
                    // bytes past the last whole frame are kept for the next read.
                    int size = (remain + bufferRead) / bufferSize;
                    for (int i = 0; i < size; i++) {
                        // Each frame is copied into its own buffer of exactly bufferSize bytes,
                        // because the encoder is given whole frames only.
                        byte[] temp = new byte[bufferSize];

                        //因压缩时数据长度必须为bufferSize的整数倍，故采取分块压缩
                        System.arraycopy(tempBuffer, i * bufferSize, temp, 0, bufferSize);
                        // A write failure throws IOException. That ends the loop and reports
                        // FILE_ACCESS_ERROR.
                        outfileWriter.write(aacEncoder.encode(hAac, temp, temp.length));

                    }
                    // If stop() arrived during encoding, nothing more is read and the volume drops
                    // to 0.
                    if (isStart) {
                        volume = VolumeUtil.computeVolume(tempBuffer, bufferRead);
                        // For example, with remain 0, bufferRead 3000 and bufferSize 2048, one
                        // frame is encoded and remain becomes 952. Bytes 2048 to 2999 move to the
                        // front, and the next read fills from offset 952.
                        remain = (remain + bufferRead) % bufferSize;
                        System.arraycopy(tempBuffer, size * bufferSize, tempBuffer, 0, remain);
                        //读取下一段录音数据
                        bufferRead = recordInstance.read(tempBuffer, remain, minBufferSize);

                    } else {
                        volume = 0;
                    }
                } else {
                    // A read of zero or fewer bytes in the middle of recording is also reported as
                    // a permission error, which sets the state to idle.
                    mAudioManager.setError(AudioCode.PERMISSION_ERROR);
                    break;

                }
            }
            // On a normal stop this reports idle. If setError already set idle, setState ignores
            // the repeat.
            mAudioManager.setState(AudioCode.IDLE_STATE);
        } catch (IOException e) {
            UnicLog.e(TAG, e.getMessage(), e);
            mAudioManager.setError(AudioCode.FILE_ACCESS_ERROR);
        } finally {
            // Whether the loop ends normally or by exception, the recorder and encoder are
            // released and the file stream is closed here.
            closeRecorder();
            StreamUtils.close(outfileWriter);
        }
    }

    public int getVolume() {
        return volume;
    }

}
