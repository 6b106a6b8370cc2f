/*
 * Drives requestPermission from the intro dialog through the system's request to the after-deny
 * dialog or the settings offer, and the photo picker that a page's file input opens. request()
 * clears the result and starts the flow, confirm() presses a dialog's positive button, and
 * introThenSystem() runs one full round. Under NAME_ASCENDING order, settingsAfterTwoDenials sorts
 * last.
 */
package com.welbelor.mocaa.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.welbelor.dragonsword.google.cbt.Host;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.result.MocaaApiResult;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.server.Server;

/**
 * requestPermission through PermissionsActivity, and the photo picker a page's file input opens.
 * The SDK keeps the denied flags for the process (as on a device), so the test that leaves one
 * set runs last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PermissionTest extends Screens {
    /**
     * Reset by every request(), so a result from an earlier round can't satisfy a later wait.
     */
    MocaaApiResult result;

    void request(String key) {
        result = null;
        MocaaSDK.requestPermission(host.activity(), key, r -> result = r);
        // Either an intro dialog appears or the answer comes straight away, as with a permission
        // that is already granted.
        assertTrue(host.await(() -> host.dialog() != null || result != null, 20000));
    }

    /** Presses the dialog's positive button and returns its message. */
    String confirm() {
        AlertDialog dialog = (AlertDialog) host.dialog();
        // The message is read before the click, because the dialog goes away afterwards.
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until this dialog is no longer the top one, so the next step sees the following
        // dialog or none.
        host.await(() -> host.dialog() != dialog, 20000);
        return message;
    }

    /** The intro confirmed, the system's dialog answered; returns the message of the dialog that follows, if any. */
    String introThenSystem(boolean allow) {
        confirm();
        assertTrue(host.await(() -> host.askedPermissions() != null, 20000));
        assertTrue(host.answerPermissions(allow));
        // A following dialog appears only after a denial; a grant gives null.
        String after = host.dialog() != null ? confirm() : null;
        // The round ends when the result has arrived and the game activity is back on top.
        assertTrue(host.await(() -> result != null && host.top() == host.activity(), 20000));
        return after;
    }

    String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void cameraGranted() {
        start();
        request("MOCAA_PERMISSION_CAMERA");
        assertNull(introThenSystem(true));
        assertEquals(1, result.getResultCode());
        assertEquals(PackageManager.PERMISSION_GRANTED, host.activity().checkSelfPermission(Manifest.permission.CAMERA));
    }

    /** The system's dialog is interrupted and answers nothing: not granted. */
    @Test
    public void cameraRequestInterrupted() {
        start();
        request("MOCAA_PERMISSION_CAMERA");
        confirm();
        assertTrue(host.await(() -> host.askedPermissions() != null, 20000));
        // Empty arrays stand for an interrupted request; this counts as a denial, so the
        // after-deny message and 102001 follow.
        host.top().onRequestPermissionsResult(PermissionsActivity.REQUEST_CODE, new String[0], new int[0]);
        assertEquals(text(R.string.com_welbelor_camera_permission_after_deny_message), confirm());
        assertTrue(host.await(() -> result != null && host.top() == host.activity(), 20000));
        assertEquals(102001, result.getResultCode());
    }

    /** Refused twice, then allowed in the system settings: the next request answers granted, with no dialog. */
    @Test
    public void grantedInTheSettingsAfterDenials() {
        start();
        request("MOCAA_PERMISSION_RECORD_AUDIO");
        introThenSystem(false);
        request("MOCAA_PERMISSION_RECORD_AUDIO");
        introThenSystem(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        request("MOCAA_PERMISSION_RECORD_AUDIO");
        // Once the permission is granted, request() returns on the result alone, without a dialog.
        assertTrue(host.await(() -> result != null && host.top() == host.activity(), 20000));
        assertEquals(1, result.getResultCode());
    }

    @Test
    public void notificationsDeniedOnce() {
        start();
        // With notifications off, a single denial of POST_NOTIFICATIONS leads to its after-deny
        // message.
        Host.setNotificationsEnabled(false);
        request("MOCAA_PERMISSION_POST_NOTIFICATIONS");
        assertEquals(text(R.string.com_welbelor_post_notifications_permission_after_deny_message), introThenSystem(false));
        assertEquals(102001, result.getResultCode());
    }

    @Test
    public void photoPickerAnswersThePagesFileInput() {
        start();
        // The camera is granted beforehand, so the picker opens without asking; the modal test
        // below leaves it ungranted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host.setPickedImage("content://media/picker/0/com.android.providers.media.photopicker/media/1000");
        show(() -> MocaaSDK.showNotice(host.activity(), listener));
        Uri[][] chosen = {null};
        assertTrue(host.showFileChooser(uris -> chosen[0] = uris));
        assertTrue(host.await(() -> chosen[0] != null, 20000));
        assertArrayEquals(new Uri[] {Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000")}, chosen[0]);
        // With no picked image, the next chooser behaves as if the user backed out.
        Host.setPickedImage(null);
        // the user backs out of the picker: the input gets nothing
        boolean[] none = {false};
        assertTrue(host.showFileChooser(uris -> none[0] = uris == null));
        assertTrue(host.await(() -> none[0], 20000));
    }

    /** The same in the SDK's modal web view, the camera permission asked for first. */
    @Test
    public void photoPickerAnswersTheModalPagesFileInput() {
        // The shop code maps to a URL ending in #modal, which opens the SDK's modal web view.
        Server.addCustomUrl("shop", "shop#modal");
        start();
        Host.setPickedImage("content://media/picker/0/com.android.providers.media.photopicker/media/1000");
        show(() -> MocaaSDK.showWebView(host.activity(), "shop", null, listener));
        Uri[][] chosen = {null};
        assertTrue(host.showFileChooser(uris -> chosen[0] = uris));
        // Camera permission isn't granted here, so the file input first brings up the intro
        // dialog.
        assertTrue(host.await(() -> host.dialog() != null, 20000));
        confirm();
        assertTrue(host.await(() -> host.askedPermissions() != null, 20000));
        assertTrue(host.answerPermissions(true));
        assertTrue(host.await(() -> chosen[0] != null, 20000));
        assertArrayEquals(new Uri[] {Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000")}, chosen[0]);
        Host.setPickedImage(null);
    }

    /** The device rotates while the system photo picker is open: no second picker opens, and the pick comes back. */
    @Test
    public void photoPickerRecreatedOpensNoSecondPicker() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class).setType("image/*")
                .putExtra(PhotoPickerActivity.LAUNCH_MEDIA_TYPE, PhotoPickerActivity.MediaType.MimeType.name());
        ActivityController<PhotoPickerActivity> picker = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup();
        // The first started activity is the system picker that the next steps answer.
        Intent opened = shadowOf(picker.get()).getNextStartedActivity();
        picker.recreate();
        // After recreation nothing new is started, so only one picker is open.
        assertNull(shadowOf(picker.get()).getNextStartedActivity());
        Uri picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1001");
        shadowOf(picker.get()).receiveResult(opened, Activity.RESULT_OK, new Intent().setData(picked));
        // The pick delivered to the recreated activity comes back as its own result.
        assertEquals(picked, shadowOf(picker.get()).getResultIntent().getData());
    }

    @Test
    public void settingsAfterTwoDenials() {
        start();
        request("MOCAA_PERMISSION_CAMERA");
        introThenSystem(false);
        request("MOCAA_PERMISSION_CAMERA");
        introThenSystem(false);
        // the system asks no more: the screen offers the settings instead
        request("MOCAA_PERMISSION_CAMERA");
        // The third request shows the camera permission message rather than the after-deny one,
        // and it never asks the system.
        assertEquals(text(R.string.com_welbelor_camera_permission_message), confirm());
        assertTrue(host.await(() -> result != null && host.top() == host.activity(), 20000));
        assertNull(host.askedPermissions());
        assertEquals(102001, result.getResultCode());
    }
}
