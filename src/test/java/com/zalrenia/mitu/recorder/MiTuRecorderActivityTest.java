/*
 * Robolectric tests of the video recorder screen. start builds the activity with a seqNo, then
 * calls surfaceCreated on each callback of the fake surface holder, since no real surface would do
 * so; the tests read the private mCamera and mRecorder fields through field() and check their
 * shadows. The first press records into the app's video folder, and the second releases the
 * recorder and opens the preview with the path and seqNo. Pausing while recording releases the
 * recorder and the camera, and resuming starts a preview again.
 */
package com.zalrenia.mitu.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;

import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.R;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;

public class MiTuRecorderActivityTest extends AppTestCase {

    /**
     * getDeclaredField finds only fields declared on MiTuRecorderActivity itself; renaming mCamera
     * or mRecorder makes these tests throw NoSuchFieldException.
     */
    private static Object field(MiTuRecorderActivity activity, String name) throws Exception {
        Field field = MiTuRecorderActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private static ActivityController<MiTuRecorderActivity> start(int seqNo) {
        Intent intent = new Intent().putExtra(UserVideoActivity.INTENT_DATA_SEQ_NO, seqNo);
        ActivityController<MiTuRecorderActivity> controller =
                Robolectric.buildActivity(MiTuRecorderActivity.class, intent).setup();
        SurfaceView surface = (SurfaceView) controller.get().findViewById(R.id.recorder_surface);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The surface must exist before recording, so every registered callback is told it was
        // created, with the same holder.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return controller;
    }

    @Test
    public void recordsIntoTheVideoFolderAndTheSecondPressOpensThePreview() throws Exception {
        MiTuRecorderActivity activity = start(5).get();
        Camera camera = (Camera) field(activity, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        Button record = (Button) activity.findViewById(R.id.recorder_button);
        record.performClick();
        // While recording, the button shows the stop label.
        assertEquals("停止", record.getText().toString());
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(activity, "mRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.VideoSource.CAMERA, recorder.getVideoSource());
        assertEquals(camera, recorder.getCamera());
        File output = new File(recorder.getOutputPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/com.zalrenia.mitu/video"),
                output.getParentFile());
        // The name is VMS_ plus a 13-digit millisecond time, e.g. VMS_1450000000000.mp4.
        assertTrue(output.getName().matches("VMS_\\d{13}\\.mp4"));

        record.performClick();
        // The second press releases the recorder and opens the preview with the output path and
        // the same seqNo.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MiTuPreviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(output.getPath(), next.getStringExtra("path"));
        assertEquals(5, next.getIntExtra(UserVideoActivity.INTENT_DATA_SEQ_NO, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingWhileRecordingEndsItAndFreesTheCamera() throws Exception {
        ActivityController<MiTuRecorderActivity> controller = start(0);
        MiTuRecorderActivity activity = controller.get();
        Camera camera = (Camera) field(activity, "mCamera");
        Button record = (Button) activity.findViewById(R.id.recorder_button);
        record.performClick();
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(activity, "mRecorder"));
        // Pausing mid-recording releases the recorder, resets the label and releases the camera.
        controller.pause();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals("录制", record.getText().toString());
        assertTrue(shadowOf(camera).isReleased());

        controller.resume();
        // The field is read again after resume, and that camera must be previewing.
        assertTrue(shadowOf((Camera) field(activity, "mCamera")).isPreviewing());
        record.performClick();
        assertEquals("停止", record.getText().toString());
        // Recording again after the resume opens no other screen and keeps the recorder open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
