/*
 * Drives the member editor from the parent panel and the member panel against the test server.
 * Required fields are checked one at a time through the toast each Save brings. An existing member
 * is edited, then deleted. An account without the premium plan is held to the basic filter level
 * and sent to a note screen. An avatar picture goes through the crop screen, from the gallery or
 * the camera. The helpers scroll the avatar selector to a bound item, pick a filter level by
 * title, and save while waiting for a given toast.
 */
package com.calrilor.safernet;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Adding, editing and deleting a member, and uploading an avatar, from the parent panel and the member panel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MemberEditorTest extends AppTestBase {

    /**
     * Waits until the adapter holds more than position items, scrolls there and idles so the item
     * gets laid out. findViewHolderForAdapterPosition only finds bound items, so without the
     * scroll a far item such as 6 would not be found.
     */
    static View avatar(Activity editor, int position) {
        UIRecyclerListView lv = editor.findViewById(R.id.mgr_avatar_selector);
        Host.waitFor(() -> lv.getRecyclerView().getAdapter() != null && lv.getRecyclerView().getAdapter().getItemCount() > position);
        lv.getRecyclerView().scrollToPosition(position);
        Host.idle();
        return lv.getRecyclerView().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Scans the spinner's Range items and selects the first whose title equals the text. A title
     * that is not offered fails the test, as with "Adult (18+)" on the unpaid plan.
     */
    private static void level(Activity editor, String title) {
        Spinner sp = editor.findViewById(R.id.mgr_filter_level_selector);
        for (int i = 0; i < sp.getCount(); i++) {
            if (title.equals(((AgeRangeFilterResponse.Range) sp.getItemAtPosition(i)).title)) {
                sp.setSelection(i);
                Host.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no level " + title);
    }

    private static void save(Activity editor, String message) {
        Host.click(editor, "Save");
        // Only the newest toast counts, so each save must bring its own message. String.valueOf
        // keeps a missing toast from throwing.
        Host.waitFor(() -> message.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void addsAnAdminMemberOnceEachMissingFieldIsGiven() {
        // The premium plan offers every filter level and admin profiles, unlike the unpaid test
        // below.
        server.setPlan("premium");
        Activity panel = ParentPanelTest.openPanel();
        Host.click(panel, "Add Profile");
        Activity editor = Host.next();
        // Each save reports only the first open problem, in this order: name, image, filter level,
        // e-mail format, password rule, e-mail already used. Each step then fixes just that one.
        save(editor, "Please enter member's name");
        Host.type(editor, R.id.mgr_edt_name, "Mia");
        save(editor, "Please choose member's profile image");
        avatar(editor, 1).performClick();
        save(editor, "Please choose member's filter level");
        // With admin on, the e-mail and password fields become required.
        editor.findViewById(R.id.sb_is_admin).performClick();
        level(editor, "Adult (18+)");
        Host.type(editor, R.id.mgr_edt_admin_email, "mia@");
        save(editor, "Please enter a valid email address");
        Host.type(editor, R.id.mgr_edt_admin_email, EMAIL);
        Host.type(editor, R.id.mgr_edt_admin_pass, "Mia2025xy");
        // Mia2025xy has a digit and an uppercase letter but no symbol, so it is refused; Mia2025!x
        // passes.
        save(editor, "Please enter password with 1 digit, 1 uppercase letter, and 1 symbols, 8 character at least");
        Host.type(editor, R.id.mgr_edt_admin_pass, "Mia2025!x");
        // EMAIL is the address used to log in, so it is already in use.
        save(editor, "This e-mail address is already in use");
        Host.type(editor, R.id.mgr_edt_admin_email, "mia@example.com");
        save(editor, "Mia is added!");
        // Once the editor's result is passed back, the panel lists Mia with her txt_admin mark
        // visible.
        Host.returnResult(panel, editor);
        Host.waitForText(panel, "Mia");
        assertEquals(View.VISIBLE, ParentPanelTest.row(panel, "Mia").findViewById(R.id.txt_admin).getVisibility());
    }

    @Test
    public void editsAMemberWithTheParentsLoginThenDeletesIt() {
        server.setPlan("premium");
        Activity panel = ParentPanelTest.openPanel();
        ParentPanelTest.row(panel, "Noah").performClick();
        Activity memberPanel = Host.next();
        // On the member panel, add_profile opens the editor for the member shown, prefilled here
        // with Noah.
        memberPanel.findViewById(R.id.add_profile).performClick();
        Activity editor = Host.next();
        assertEquals("Noah", ((EditText) editor.findViewById(R.id.mgr_edt_name)).getText().toString());
        Host.type(editor, R.id.mgr_edt_name, "Noah B");
        avatar(editor, 2).performClick();
        editor.findViewById(R.id.sb_is_admin).performClick();
        // Using the parent's info fills the admin e-mail with EMAIL and disables the field. The
        // save then succeeds with no password typed.
        editor.findViewById(R.id.sb_is_use_my_info).performClick();
        EditText email = editor.findViewById(R.id.mgr_edt_admin_email);
        assertEquals(EMAIL, email.getText().toString());
        assertFalse(email.isEnabled());
        level(editor, "Older Teen (16-17)");
        save(editor, "Noah B is updated!");
        Host.returnResult(memberPanel, editor);
        TextView name = memberPanel.findViewById(R.id.txt_profile_name);
        Host.waitFor(() -> "Noah B".contentEquals(name.getText()));
        // Opening the profile strip lists the members, and the renamed one now carries the admin
        // mark.
        memberPanel.findViewById(R.id.wr_profile_click_handler).performClick();
        Host.waitFor(() -> Host.texts(memberPanel.findViewById(R.id.lv_profiles)).contains("Noah B"));
        assertEquals(View.VISIBLE, ParentPanelTest.row(memberPanel, "Noah B").findViewById(R.id.txt_admin).getVisibility());

        memberPanel.findViewById(R.id.add_profile).performClick();
        editor = Host.next();
        Host.click(editor, "Delete Profile");
        // After Yes and the returned result, the panel falls back to Emma and drops Noah B from
        // the strip.
        Host.click(editor, "Yes");
        Host.returnResult(memberPanel, editor);
        Host.waitFor(() -> "Emma".contentEquals(name.getText()));
        assertFalse(Host.texts(memberPanel.findViewById(R.id.lv_profiles)).contains("Noah B"));
    }

    @Test
    public void unpaidAccountGetsTheBasicLevelOnlyAndMeetsTheNoteForAdminAndUpload() {
        Activity panel = ParentPanelTest.openPanel();
        Host.click(panel, "Add Profile");
        Activity editor = Host.next();
        Spinner sp = editor.findViewById(R.id.mgr_filter_level_selector);
        // Without setPlan, the spinner offers a single level, the basic one, already selected.
        Host.waitFor(() -> sp.getCount() > 0);
        assertEquals(1, sp.getCount());
        assertEquals("Adults Only (basic protection)", ((AgeRangeFilterResponse.Range) sp.getSelectedItem()).title);
        CompoundButton admin = editor.findViewById(R.id.sb_is_admin);
        // On this plan the admin switch starts the freemium note for that feature instead of
        // turning on.
        admin.performClick();
        Intent note = Host.nextIntent();
        assertEquals(ZSafernetFreemiumNoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("Administrator Profile", note.getStringExtra("feature"));
        assertFalse(admin.isChecked());
        // Upload picture leads to the same note, named for the avatar upload.
        Host.click(editor, "Upload picture");
        assertEquals("Upload Profile Avatar", Host.nextIntent().getStringExtra("feature"));
    }

    @Test
    public void galleryPictureIsCroppedUploadedAndSelectedAndItsOwnerCanRemoveIt() throws Exception {
        server.setPlan("premium");
        Activity panel = ParentPanelTest.openPanel();
        Host.click(panel, "Add Profile");
        Activity editor = Host.next();
        // Waits for at least six avatars before uploading. The count of seven afterwards, and six
        // after removal, shows exactly one picture was added and then removed.
        avatar(editor, 5);
        Host.click(editor, "Upload picture");
        Activity crop = Host.next();
        Host.clickMenu(crop, "Gallery");
        // the system asks for the storage permission; the user allows it
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The request code is read back from the recorded request, so the activity receives the
        // answer for its own pending request.
        assertEquals(storage, shadowOf(crop).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(crop.getApplication()).grantPermissions(storage);
        crop.onRequestPermissionsResult(shadowOf(crop).getLastRequestedPermission().requestCode,
                new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = Host.nextIntent();
        // Only after the grant is the picker started, with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // the gallery hands back a picture
        File photo = new File(crop.getCacheDir(), "photo.png");
        // A real 300 by 200 PNG is written, so the Uri handed back points at image data.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Host.click(crop, "OK");
        Host.returnResult(editor, crop);

        UIRecyclerListView avatars = editor.findViewById(R.id.mgr_avatar_selector);
        Host.waitFor(() -> avatars.getRecyclerView().getAdapter().getItemCount() == 7);
        // The uploaded picture is the seventh item, and being selected gives its card the dark
        // background colour.
        CardView card = avatar(editor, 6).findViewById(R.id.wr_item);
        assertEquals(Utils.getColor(R.color.z_mgr_color_background_dark, editor), card.getCardBackgroundColor().getDefaultColor());

        // opened again, the uploaded picture is the parent's own and can be removed
        Host.click(editor, "Cancel");
        // After Cancel, a fresh editor loads the avatars again, and item 6 is still the upload.
        Host.click(panel, "Add Profile");
        editor = Host.next();
        avatar(editor, 6).performClick();
        // Once the upload is selected, its remove button is visible, and removing it brings the
        // list back to six.
        View remove = avatar(editor, 6).findViewById(R.id.z_mgr_btn_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        UIRecyclerListView again = editor.findViewById(R.id.mgr_avatar_selector);
        Host.waitFor(() -> again.getRecyclerView().getAdapter().getItemCount() == 6);
    }

    @Test
    public void cameraPictureComesBackThroughTheAppsFileProvider() throws Exception {
        server.setPlan("premium");
        Activity panel = ParentPanelTest.openPanel();
        Host.click(panel, "Add Profile");
        Host.click(Host.next(), "Upload picture");
        Activity crop = Host.next();
        // Both permissions are granted up front, so the Camera item starts the capture with no
        // permission request.
        shadowOf(crop.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.clickMenu(crop, "Camera");
        Intent capture = Host.nextIntent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes the photo where the app's file provider points (provider_paths.xml)
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri uses the app's FileProvider authority. Its first path segment picks the
        // root: "files" maps to the app's files dir, anything else to external storage.
        assertEquals("com.calrilor.safernet.provider", out.getAuthority());
        File root = out.getPathSegments().get(0).equals("files") ? crop.getFilesDir() : Environment.getExternalStorageDirectory();
        // The photo is written under that root with the Uri's last segment as its file name.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(root, out.getLastPathSegment()));
        // the system ended the crop screen while the camera was open: a new one takes the answer
        crop = Host.launch(PictureCropActivity.class, crop.getIntent());
        // The result carries no data intent, so the new crop screen must find the photo from what
        // its relaunch intent and provider Uri give it.
        shadowOf(crop).receiveResult(capture, Activity.RESULT_OK, null);
        Host.click(crop, "OK");
        Host.waitFor(crop::isFinishing);
        // RESULT_OK shows the crop went through on the new instance.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
    }
}
