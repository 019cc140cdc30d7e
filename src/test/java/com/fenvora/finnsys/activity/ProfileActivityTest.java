/*
 * Runs ProfileActivity under Robolectric against the StubSession rule and checks what the screen
 * shows, which fields it locks, how proceed validates, and what a save writes. Each test saves the
 * session values it needs through SessionUtil before open() builds the activity, because those
 * values decide what the screen shows and which fields it locks. The test then edits views by id
 * and presses proceed. It checks the toast, the session keys, the stub server's investor record
 * and the next started activity.
 */
package com.fenvora.finnsys.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.stub.StubSession;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * JUnit makes a new instance of the class, and so a new rule, for each test; tests reach the
     * stub server's data through stub.server().
     */
    @Rule
    public final StubSession stub = new StubSession(0);

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The activity stores booleans and counts as text, so tests compare strings such as "true" or
     * "2".
     */
    private static String session(String key) {
        return SessionUtil.getValueForKey(app(), key);
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * views can be read and clicked on return. A null intent lets Robolectric build a default one,
     * which carries no FROM extra.
     */
    private static ProfileActivity open(Intent intent) {
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    private static String text(ProfileActivity activity, int id) {
        // Any view with the id must be a TextView, EditText included; another view type fails the
        // cast.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void setText(ProfileActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void proceed(ProfileActivity activity) throws InterruptedException {
        activity.findViewById(R.id.rlProceed).performClick();
        // Unless the activity has finished, the click must have shown a dialog, because the wait
        // reads whichever dialog was shown last.
        StubSession.waitUntil(() -> activity.isFinishing() || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void opensWithTheAdvisorsCardAndTheSavedProfile() {
        // With this status saved before opening, name, mobile and PAN come up locked while email
        // stays editable.
        SessionUtil.saveValueForKey(app(), "kyc_stat", "SUBMITTED");
        ProfileActivity activity = open(null);

        assertEquals("Fenvora Wealth Advisors", text(activity, R.id.tvAdvisorName));
        assertEquals("301, Sai Plaza, FC Road, Pune 411004", text(activity, R.id.tvAddress));
        assertEquals("desk@fenvora.example", text(activity, R.id.tvEmail));
        assertEquals("www.fenvora.example", text(activity, R.id.tvWebsite));
        assertEquals("9822012345", text(activity, R.id.tvMobile));
        assertEquals("Ravi Kumar Sharma", text(activity, R.id.name_field));
        assertEquals("ravi.sharma@example.com", text(activity, R.id.email_field));
        assertEquals("12-Jan-1985", text(activity, R.id.dob_field));
        assertFalse(activity.findViewById(R.id.name_field).isEnabled());
        assertFalse(activity.findViewById(R.id.etMobile).isEnabled());
        assertFalse(activity.findViewById(R.id.etPan).isEnabled());
        assertTrue(activity.findViewById(R.id.email_field).isEnabled());

        // A mobile that isn't 10 digits, and a KYC status that isn't settled, stay editable.
        SessionUtil.saveValueForKey(app(), "mobile", "98765");
        SessionUtil.saveValueForKey(app(), "kyc_stat", "REJECTED");
        // A new activity is opened so the changed session values are read again.
        activity = open(null);
        assertTrue(activity.findViewById(R.id.etMobile).isEnabled());
        assertTrue(activity.findViewById(R.id.etPan).isEnabled());
    }

    @Test
    public void crossesClearTheirFieldsAndTheDatePickerWritesItsPick() {
        ProfileActivity activity = open(null);
        activity.findViewById(R.id.imgCrossEmail).performClick();
        assertEquals("", text(activity, R.id.email_field));
        // Clearing the email also removes its cross from the layout (GONE, not just invisible).
        assertEquals(View.GONE, activity.findViewById(R.id.imgCrossEmail).getVisibility());
        activity.findViewById(R.id.imgCrossDate).performClick();
        assertEquals("", text(activity, R.id.dob_field));

        activity.findViewById(R.id.dob_field).performClick();
        // Tapping the date field opens a DatePickerDialog, which ShadowDialog reports as the
        // latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The maximum date must lie within the minute before this check, so the picker is capped
        // at about the time it opened and no future birth date can be picked.
        assertTrue(picker.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        assertTrue(picker.getDatePicker().getMaxDate() > System.currentTimeMillis() - 60_000);
        // DatePicker months count from zero, so 4 is May, and the field then shows 07-May-1990 in
        // the same day-month-year form as 12-Jan-1985.
        picker.updateDate(1990, 4, 7);
        // Calling onClick with the positive button does what pressing OK does, handing the chosen
        // date to the activity.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("07-May-1990", text(activity, R.id.dob_field));
    }

    @Test
    public void saveUpdatesTheInvestorStoresTheAnswersAndGoesHome() throws Exception {
        ProfileActivity activity = open(null);
        setText(activity, R.id.email_field, "ravi.k.sharma@example.com");
        proceed(activity);

        // StubServer's updateinvestor case writes the posted name, email, date of birth, mobile
        // and PAN into the investor record, so the new email shows here.
        assertEquals("ravi.k.sharma@example.com", stub.server().investor(101).getString("email"));
        assertEquals("ravi.k.sharma@example.com", session("investorEmail"));
        assertEquals("Ravi Kumar Sharma (Group Head)", session("current_selected_user"));
        assertEquals("true", session("allow_switch"));
        // allow_sell is false here, so these values come from the home answer; the Anita test
        // shows that both default to true when the answer leaves them out.
        assertEquals("false", session("allow_sell"));
        assertEquals("BSE", session("GWNAME"));
        assertEquals("true", session("is_account_added"));
        // StubServer's home answer sends goal and cart as the lengths of the investor's goals and
        // cart arrays, and the activity stores them as goalCount and cartCount.
        assertEquals("2", session("goalCount"));
        assertEquals("1", session("cartCount"));
        // getNextStartedActivity takes the first intent the activity started and removes it from
        // the queue.
        Intent home = shadowOf(activity).getNextStartedActivity();
        // Home is the package's launcher activity. CLEAR_TOP makes it clear any screens above an
        // existing instance.
        assertEquals(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()).getComponent(),
                home.getComponent());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginFlowLoadsTheFamilyAndGoesOnToPanDetails() throws Exception {
        // The LOGIN_FLOW value of FROM makes the activity load the family on opening, before any
        // proceed.
        Intent intent = new Intent(app(), ProfileActivity.class).putExtra("FROM", "LOGIN_FLOW");
        ProfileActivity activity = open(intent);
        // The wait ends once the family list is saved. StubServer's family answer supplies the
        // group id and name and lists each member of the user's group with invid and name; the
        // test expects the stored list to hold 102 then 103.
        StubSession.waitUntil(() -> SessionUtil.hasKey(app(), "secondaryInvestors"));
        assertEquals("11", session("groupId"));
        assertEquals("Sharma Family", session("groupName"));
        JSONArray family = new JSONArray(session("secondaryInvestors"));
        assertEquals(2, family.length());
        assertEquals(102, family.getJSONObject(0).getLong("invid"));
        assertEquals(103, family.getJSONObject(1).getLong("invid"));

        proceed(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // In the login flow a save leads to PanDetailsActivity with is_login_flow set, instead of
        // to the launcher activity.
        assertEquals(PanDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_login_flow", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void proceedChecksEachFieldInOrder() throws Exception {
        ProfileActivity activity = open(null);
        // Each row gives a view id name, a text and the expected toast. A failing row is followed
        // by one that makes the same field valid, so each click reaches one check further. For
        // example, "ravi.sharma@example", with no dot after the @, is rejected, while the same
        // address ending in ".com" passes.
        String[][] steps = {
                {"name_field", "", "Name is required."},
                {"name_field", "Ravi Kumar Sharma", null},
                {"email_field", "", "Email is required."},
                {"email_field", "ravi.sharma@example", "Please enter a valid email address."},
                {"email_field", "ravi.sharma@example.com", null},
                {"dob_field", "", "Date of Birth is required."},
                {"dob_field", "12-Jan-1985", null},
                {"etMobile", "", "Mobile Number is required."},
                {"etMobile", "98765 4321", "Please enter a valid 10 digit mobile number."},
                {"etMobile", "9876543210", null},
                {"etPan", "", "PAN Number is required."},
                {"etPan", "ABCPS12345", "Please enter a valid PAN Number."},
        };
        for (String[] step : steps) {
            // getIdentifier looks up the R.id value by its name, so the table can name views as
            // strings.
            setText(activity, activity.getResources().getIdentifier(step[0], "id", activity.getPackageName()), step[1]);
            // Rows with a null message only set a valid value, so no click is made for them.
            if (step[2] != null) {
                activity.findViewById(R.id.rlProceed).performClick();
                assertEquals(step[2], ShadowToast.getTextOfLatestToast());
            }
        }
        // The last row leaves an invalid PAN, so no click got past validation and the server
        // record keeps its starting email.
        assertEquals("ravi.sharma@example.com", stub.server().investor(101).getString("email"));
    }

    @Test
    public void anAnswerOtherThanCodeOneStoresNothingAndStays() throws Exception {
        // StubServer checks log and pwd on every call and answers code 0 when they match no user,
        // so this password makes the save fail.
        SessionUtil.saveValueForKey(app(), "password", "wrong");
        ProfileActivity activity = open(null);
        setText(activity, R.id.email_field, "ravi.k.sharma@example.com");
        proceed(activity);

        // Neither the session nor the server changes, no home counts are stored, and the screen
        // stays open.
        assertEquals("ravi.sharma@example.com", session("investorEmail"));
        assertEquals("ravi.sharma@example.com", stub.server().investor(101).getString("email"));
        assertFalse(SessionUtil.hasKey(app(), "goalCount"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void homeWithoutAllowSwitchOrSellAllowsBothAndTakesTheGateway() throws Exception {
        // These credentials select another user in the stub data, investor 201, whose home answer
        // is expected to name NSE as gateway.
        SessionUtil.saveValueForKey(app(), "username", "anita.rao");
        SessionUtil.saveValueForKey(app(), "password", "Anita@2026");
        SessionUtil.saveValueForKey(app(), "investorName", "Anita Rao");
        // GWNAME is emptied so that the NSE checked below can only come from the home answer.
        SessionUtil.saveValueForKey(app(), "GWNAME", "");
        ProfileActivity activity = open(null);
        setText(activity, R.id.email_field, "anita.rao@example.com");
        // This PAN passes the check that rejected ABCPS12345 in the ordering test.
        setText(activity, R.id.etPan, "CXYPR4321M");
        proceed(activity);

        assertEquals("Anita Rao", stub.server().investor(201).getString("name"));
        // StubServer sends allowswitch and allowsell only when the user has them, so these true
        // values are what the activity stores when they are missing.
        assertEquals("true", session("allow_switch"));
        assertEquals("true", session("allow_sell"));
        // For an NSE gateway StubServer sends the accounts as inv_iin_list rather than
        // inv_code_list, and is_account_added is still set.
        assertEquals("NSE", session("GWNAME"));
        assertEquals("true", session("is_account_added"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAConnectionItSaysSoAndSendsNothing() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes getActiveNetworkInfo() return null, which the activity takes
        // as no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ProfileActivity activity = open(null);
        setText(activity, R.id.email_field, "ravi.k.sharma@example.com");
        activity.findViewById(R.id.rlProceed).performClick();

        assertEquals(app().getString(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());
        // The server email is unchanged, so no update reached it.
        assertEquals("ravi.sharma@example.com", stub.server().investor(101).getString("email"));
        assertFalse(activity.isFinishing());
    }
}
