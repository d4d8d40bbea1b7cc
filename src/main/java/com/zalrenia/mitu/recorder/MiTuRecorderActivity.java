/*
 * Runs a camera preview on a SurfaceView and drives a MediaRecorder on the same camera. The camera
 * is opened in onResume and released in onPause, while the surface callbacks track whether the
 * surface exists. The preview starts on whichever of the two arrives second. mRecorder being null
 * or not is the only record of whether a recording is running, and onClick branches on it.
 */
package com.zalrenia.mitu.recorder;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.zalrenia.mitu.R;
import com.zalrenia.mitu.utils.MyLog;

import java.io.File;
import java.io.IOException;

/**
 * Records one video into the app's video folder as VMS_<ms>.mp4: the first press of the button
 * starts recording, the second stops it and opens MiTuPreviewActivity with that file.
 */
public class MiTuRecorderActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {
    private static final String TAG = "MiTuRecorderActivity";
    private Camera mCamera;
    private MediaRecorder mRecorder;
    private SurfaceHolder mHolder;
    /**
     * It is true between surfaceCreated and surfaceDestroyed. onResume reads it to decide whether
     * the preview can start now or must wait for surfaceCreated.
     */
    private boolean mSurfaceReady = false;
    private Button mRecordButton;
    private String mPath;
    private int mSeqNo = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder);
        // Defaults to 0 when the intent carries no sequence number, and it is only passed on to
        // the preview screen.
        mSeqNo = getIntent().getIntExtra(UserVideoActivity.INTENT_DATA_SEQ_NO, 0);
        mHolder = ((SurfaceView) findViewById(R.id.recorder_surface)).getHolder();
        mHolder.addCallback(this);
        mRecordButton = (Button) findViewById(R.id.recorder_button);
        mRecordButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCamera = Camera.open();
        // If the surface isn't ready yet, surfaceCreated starts the preview once it is.
        if (mSurfaceReady) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends an unfinished recording and frees the camera for other apps.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
            mRecordButton.setText("录制");
        }
        // The recorder, which was given this camera, is released before the camera itself.
        mCamera.release();
        mCamera = null;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            MyLog.i(TAG, "startPreview[]>>>>" + e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
    }

    @Override
    public void onClick(View v) {
        if (mRecorder == null) {
            startRecord();
        } else {
            stopRecord();
        }
    }

    private void startRecord() {
        File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/video");
        dir.mkdirs();
        // Names each recording after the time of its press, in milliseconds since the epoch.
        mPath = dir + "/VMS_" + System.currentTimeMillis() + ".mp4";
        mRecorder = new MediaRecorder();
        // MediaRecorder can only use the camera once it is unlocked. Sources must be set before
        // the output format, and the encoders and output file after it, or MediaRecorder throws
        // IllegalStateException.
        mCamera.unlock();
        mRecorder.setCamera(mCamera);
        mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setOutputFile(mPath);
        mRecorder.setPreviewDisplay(mHolder.getSurface());
        try {
            mRecorder.prepare();
            mRecorder.start();
            mRecordButton.setText("停止");
        } catch (IOException e) {
            MyLog.i(TAG, "startRecord[]>>>>" + e);
            // On a failed prepare the recorder is dropped, so mRecorder stays null and the next
            // press tries to start again.
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void stopRecord() {
        boolean recorded = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no data was recorded; the file is then unusable.
            recorded = false;
        }
        mRecorder.release();
        mRecorder = null;
        mRecordButton.setText("录制");
        if (!recorded) {
            new File(mPath).delete();
            return;
        }
        Intent intent = new Intent(this, MiTuPreviewActivity.class);
        // Hands on the sequence number from the starting intent unchanged, and the file's path
        // under the key "path".
        intent.putExtra(UserVideoActivity.INTENT_DATA_SEQ_NO, mSeqNo);
        intent.putExtra("path", mPath);
        startActivity(intent);
        finish();
    }
}
