/*
 * Logs in as the inspector against a local AutoCheckServer on a free port, then drives the sync
 * from the main screen's menu. takeMedia writes a file of seeded random bytes to the app's
 * external files directory, with a matching InspectionMedia row whose MD5 is computed from that
 * file, so the sync has media to send. The first test checks that an edited appointment and both
 * files reach the server byte for byte, that the media rows are no longer dirty, and that an old
 * completed appointment is purged. The second test checks that a server which does not echo chunks
 * stops the upload, with a toast, and leaves the media dirty.
 */
package com.pelsabex.autocheck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelsabex.autocheck.model.transactional.Appointment;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.ui.appointmentlist.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import session.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends ServerSession {
    /**
     * Fixed GUIDs that the tests look up rather than create; the appointments and the inspection
     * must already exist once the login sync has run.
     */
    static final UUID PENDING_APPOINTMENT = UUID.fromString("a2000000-0000-4000-8000-000000000001");
    static final UUID COMPLETED_APPOINTMENT = UUID.fromString("a2000000-0000-4000-8000-000000000003");
    static final UUID PENDING_INSPECTION = UUID.fromString("a3000000-0000-4000-8000-000000000001");

    /** A photo or video of the pending inspection, saved as the camera screens save theirs. */
    static InspectionMedia takeMedia(String type, String extension, int size) throws Exception {
        UUID guid = UUID.randomUUID();
        byte[] bytes = new byte[size];
        // Seeding Random with the size gives the same bytes for the same size on every run, so a
        // failed comparison can be reproduced.
        new Random(size).nextBytes(bytes);
        Files.write(new File(AppDriver.context().getExternalFilesDir(null), guid + extension).toPath(), bytes);
        InspectionMedia media = new InspectionMedia(true);
        media.setInspectionMediaGUID(guid);
        media.setInspectionGUID(PENDING_INSPECTION);
        media.setFullFileName(guid + extension);
        media.setCaption(type);
        media.setMediaType(type);
        media.setInactive(false);
        media.setExcludeFromReport(false);
        media.setDisplayOnFirstPage(false);
        // The hash is taken after the file is written and before Save, so the stored MD5 describes
        // the exact bytes the server later receives.
        media.setMD5(media.calculateMD5HashOfFile());
        media.Save();
        return media;
    }

    @Test
    public void syncSendsChangesAndMediaInChunksThenPurgesOldData() throws Exception {
        MainActivity main = logIn("inspector", "inspect123");
        Appointment appointment = Appointment.getAppointment(PENDING_APPOINTMENT);
        appointment.setComments("Changed on the device");
        appointment.Save();
        InspectionMedia photo = takeMedia("photo", ".jpg", 250000);
        InspectionMedia video = takeMedia("video", ".mp4", 120000);
        String videoGuid = video.getInspectionMediaGUID().toString();
        // Zero days of history makes every completed appointment old enough to be purged at the
        // end of this sync.
        AppSettings.setDaysOfHistory(0);

        shadowOf(main).clickMenuItem(R.id.main_action_sync);
        // Both conditions are waited on together: the video, saved second, being on the server,
        // and the list settling at four appointments once the completed one is purged.
        app.waitFor(() -> server.getMediaFile(videoGuid) != null
                && appointmentCount(main) == 4);

        assertEquals("Changed on the device", server.getRow("Appointments", PENDING_APPOINTMENT.toString()).get("Comments"));
        for (InspectionMedia media : new InspectionMedia[] {photo, video}) {
            File file = new File(AppDriver.context().getExternalFilesDir(null), media.getFullFileName());
            assertArrayEquals(Files.readAllBytes(file.toPath()), server.getMediaFile(media.getInspectionMediaGUID().toString()));
            // A row that is no longer dirty after the sync shows the app marked it as sent once
            // its upload succeeded.
            assertFalse(InspectionMedia.getInspectionMedia(media.getInspectionMediaGUID()).getIsDirty());
        }
        // The completed appointment, now older than the days of history, is gone from the device.
        assertNull(Appointment.getAppointment(COMPLETED_APPOINTMENT));
    }

    @Test
    public void mediaUploadStopsWhenTheServerDoesNotEchoTheChunk() throws Exception {
        MainActivity main = logIn("inspector", "inspect123");
        InspectionMedia photo = takeMedia("photo", ".jpg", 150000);
        // EchoChunks set to 0 tells the server not to echo uploaded chunks back, and the app takes
        // a missing echo as a failed send.
        server.setConfig("EchoChunks", "0");
        int toasts = ShadowToast.shownToastCount();
        shadowOf(main).clickMenuItem(R.id.main_action_sync);
        // Only toasts counted after the click end the wait, so a toast left over from the login
        // does not end it early.
        app.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Sending image failed", ShadowToast.getTextOfLatestToast());
        assertTrue(InspectionMedia.getInspectionMedia(photo.getInspectionMediaGUID()).getIsDirty());
    }
}
