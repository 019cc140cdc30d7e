/*
 * Drives CreateClientActivity under Robolectric through its first two steps, against the server of
 * the StubSession rule, whose data a test may change before opening. Helpers find views in the
 * fragment on top, pick items from the latest alert dialog, set dates through the latest
 * DatePickerDialog, and press proceed and wait. Session values saved before open choose the
 * gateway and the investor. The tests check pre-filled fields, how the pickers reshape the form,
 * each validation message in order, the bundles handed on, and going back.
 */
package com.fenvora.finnsys.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.fragment.CreateClientBankDetailsFragment;
import com.fenvora.finnsys.fragment.CreateClientContactDetailsFragment;
import com.fenvora.finnsys.fragment.CreateClientInvestorDetailsFragment;
import com.fenvora.finnsys.stub.StubSession;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateClientActivityTest {

    // Indexes in the stand-in's masters (stubs/data/server.json).
    private static final int INDIVIDUAL = 0, MINOR = 1, HUF = 2, NRI = 3;
    /**
     * Item indexes in the holding nature picker.
     */
    private static final int SINGLE = 0, JOINT = 1;

    /**
     * A JUnit rule, so each test gets a new StubSession, whose server() holds the data the tests
     * read and change.
     */
    @Rule
    public final StubSession stub = new StubSession(0);
    private CreateClientActivity activity;

    /**
     * Writes into the same session file the app reads, so values saved before open shape what the
     * activity loads.
     */
    private static void save(String key, String value) {
        SessionUtil.saveValueForKey(RuntimeEnvironment.getApplication(), key, value);
    }

    /**
     * Switches the session to the gateway named by GWNAME and saves a user name and password with
     * it.
     */
    private static void useNse(String username, String password) {
        save("GWNAME", "NSE");
        save("username", username);
        save("password", password);
    }

    private void open(Intent intent) throws InterruptedException {
        // setup drives the activity through create, start and resume, so the first step is added
        // before the wait.
        activity = Robolectric.buildActivity(CreateClientActivity.class, intent).setup().get();
        // Opening ends either with the page shown or with the activity finishing, as when a master
        // fails to load. Waiting on both conditions lets failure tests go on.
        StubSession.waitUntil(() -> activity.isFinishing() || view(R.id.page_container).isShown());
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    // A view of the step on top.
    private View view(int id) {
        // Looks only inside the top step, so an id finds the field of the current step.
        return top().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String inputText(int id) {
        return ((TextInputLayout) view(id)).getEditText().getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private String step() {
        return ((TextView) activity.findViewById(R.id.stateProgressBar)).getText().toString();
    }

    private void pick(int id, int index) {
        // The click opens the field's list dialog, and clickOnItem then picks an item by index as
        // a user would.
        view(id).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private void pickDate(int id, int year, int month, int day) {
        view(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so month 2 reaches the form as 03.
        picker.updateDate(year, month, day);
        // Presses the picker's positive button directly, which hands the date to the picker's
        // date-set listener.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
    }

    private void proceed() throws InterruptedException {
        // Kept so the wait can tell when a new step has replaced this one on top.
        Fragment before = top();
        view(R.id.rlProceed).performClick();
        // The wait stops once a new step is on top or once no progress dialog is showing, as when
        // validation refuses or a KYC dialog asks instead.
        StubSession.waitUntil(() -> top() != before || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()));
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // Step 1 filled for an NRI investor with single holding, then on to step 2.
    private void toStepTwoAsNri() throws InterruptedException {
        // The NRI status makes step two show its NRI section, and relation item 2 is what later
        // reaches step three as "Wife".
        pick(R.id.tax_status, NRI);
        pick(R.id.holding_nature, SINGLE);
        pick(R.id.occupation, 1);
        type(R.id.nominee_name, "Sunita Sharma");
        pick(R.id.relation, 2);
        proceed();
        // proceed returns once the new step is on top; this waits further until its page is shown.
        StubSession.waitUntil(() -> view(R.id.page_container).isShown());
    }

    // Step 1 filled for a HUF, which holds singly and declares no nominee, then on to step 2.
    private void toStepTwoAsHuf() throws InterruptedException {
        pick(R.id.tax_status, HUF);
        pick(R.id.occupation, 0);
        proceed();
        StubSession.waitUntil(() -> view(R.id.page_container).isShown());
    }

    @Test
    public void stepOneOpensFilledFromTheInvestorDetailsOnBse() throws Exception {
        open(null);
        assertEquals("Step 1", step());
        assertTrue(view(R.id.rlProceed).isShown());
        assertEquals("Ravi", text(R.id.etApplicantFirstName));
        assertEquals("Kumar Sharma", text(R.id.etApplicantLastName));
        assertFalse(view(R.id.tilApplicantName).isShown());
        assertEquals("12/01/1985", text(R.id.dob));
        // The test expects a date taken from the investor details to leave the field without a
        // click listener.
        assertFalse(view(R.id.dob).hasOnClickListeners());
        assertEquals("Pune", inputText(R.id.inputPlaceOfBirth));
        assertEquals("5 Lacs to 10 Lacs", inputText(R.id.inputAnnualIncome));
        assertEquals("India", text(R.id.countryOfBirth));
        assertTrue(((RadioButton) view(R.id.rdMale)).isChecked());
        // The test expects opening on the default gateway to leave next_client_code at 2 in the
        // server data.
        assertEquals(2, stub.server().data().getInt("next_client_code"));
    }

    @Test
    public void stepOneOpensWithTheFullNameAndTheMastersOnNse() throws Exception {
        useNse("anita.rao", "Anita@2026");
        save("investorName", "Anita Rao");
        open(null);
        assertTrue(view(R.id.rlProceed).isShown());
        assertEquals("Anita Rao", text(R.id.name_1));
        assertFalse(view(R.id.tilApplicantFirstName).isShown());
        assertEquals("09/09/1979", text(R.id.dob));
        assertTrue(((RadioButton) view(R.id.rdFemale)).isChecked());
        // On this gateway the test expects next_client_code to stay at 1.
        assertEquals(1, stub.server().data().getInt("next_client_code"));

        // The tax status's nominee flag decides whether the nominee opt-in shows.
        pick(R.id.tax_status, INDIVIDUAL);
        // INDIVIDUAL shows the opt-in but keeps the additional nominee fields hidden until yes is
        // checked.
        assertTrue(view(R.id.rgNomineeOpted).isShown());
        assertFalse(view(R.id.llNomineeAdditionalDetails).isShown());
        ((RadioButton) view(R.id.rbYes)).setChecked(true);
        assertTrue(view(R.id.tilNomineePan).isShown());
        // HUF hides the nominee details as a whole.
        pick(R.id.tax_status, HUF);
        assertFalse(view(R.id.llNomineeDetails).isShown());
    }

    @Test
    public void pickersSetTheirLabelsAndTheTaxStatusReshapesTheForm() throws Exception {
        open(null);
        // MINOR sets the holding to single, shows the guardian details, hides the PAN field and
        // marks the nominee as optional.
        pick(R.id.tax_status, MINOR);
        assertEquals("On behalf of minor", text(R.id.tax_status));
        assertEquals("Single", text(R.id.holding_nature));
        assertTrue(view(R.id.llGuardianDetails).isShown());
        assertFalse(view(R.id.inputPAN).isShown());
        assertEquals("Nominee Details (Optional)", text(R.id.tvNomineeLabel));

        // Going back to INDIVIDUAL hides the guardian block and clears the holding choice.
        pick(R.id.tax_status, INDIVIDUAL);
        assertFalse(view(R.id.llGuardianDetails).isShown());
        assertTrue(view(R.id.inputPAN).isShown());
        assertEquals("Select Holding Nature", text(R.id.holding_nature));
        // Joint holding shows both the second and the third applicant blocks.
        pick(R.id.holding_nature, JOINT);
        assertEquals("Joint", text(R.id.holding_nature));
        assertTrue(view(R.id.llApplicant2).isShown());
        assertTrue(view(R.id.llApplicant3).isShown());
        pick(R.id.holding_nature, SINGLE);
        assertFalse(view(R.id.llApplicant2).isShown());

        pick(R.id.occupation, 2);
        assertEquals("Professional", text(R.id.occupation));
        pick(R.id.countryOfBirth, 1);
        assertEquals("United Arab Emirates", text(R.id.countryOfBirth));
        ((TextInputLayout) view(R.id.inputAnnualIncome)).getEditText().performClick();
        // The income list opens from the edit text inside the layout, so pick, which clicks the
        // view itself, is not used here.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        assertEquals("Above 1 Crore", inputText(R.id.inputAnnualIncome));
        pick(R.id.relation, 3);
        assertEquals("Husband", text(R.id.relation));
    }

    @Test
    public void proceedChecksJointHoldersKycAndAddsStepTwoWithStepOnesValues() throws Exception {
        open(null);
        // Joint holding with the second applicant filled and the third left blank, so proceed
        // checks the second applicant's KYC before step two.
        pick(R.id.tax_status, INDIVIDUAL);
        pick(R.id.holding_nature, JOINT);
        pick(R.id.occupation, 1);
        pick(R.id.countryOfBirth, 1);
        type(R.id.etSecondApplicantFirstName, "Sunita");
        type(R.id.pan_2, "BQRPS5678L");
        pickDate(R.id.dob2, 1987, 2, 3);
        proceed();

        assertTrue(top() instanceof CreateClientContactDetailsFragment);
        assertEquals("Step 2", step());
        Bundle args = top().getArguments();
        // The client code and the code behind each picked label travel in step two's arguments,
        // and userInfo carries the investor details as JSON.
        assertEquals("FV00001", args.getString("clientCode"));
        assertEquals("01", args.getString("taxStatus"));
        assertEquals("JO", args.getString("holdingNature"));
        assertEquals("Joint", args.getString("holdingNature_text"));
        assertEquals("02", args.getString("occupation"));
        assertEquals("Service", args.getString("occupationDesc"));
        assertEquals("United Arab Emirates", args.getString("countryOfBirth"));
        assertEquals("33", args.getString("annualIncome"));
        assertEquals("M", args.getString("gender"));
        assertEquals("ABCPS1234K", args.getString("pan1"));
        assertEquals("BQRPS5678L", args.getString("pan2"));
        // Set with month 2 by pickDate, which reaches the form as 03.
        assertEquals("03/03/1987", args.getString("secondApplicantDob"));
        assertEquals("Pune", args.getString("placeOfBirth"));
        assertEquals("Ravi Kumar Sharma", new JSONObject(args.getString("userInfo")).getString("name"));
    }

    @Test
    public void aJointHolderWhoseKycIsRejectedOrUncheckedIsAskedAbout() throws Exception {
        open(null);
        pick(R.id.tax_status, INDIVIDUAL);
        pick(R.id.holding_nature, JOINT);
        pick(R.id.occupation, 1);
        type(R.id.etSecondApplicantFirstName, "Kiran");
        type(R.id.pan_2, "DLMPM8765N");
        pickDate(R.id.dob2, 1990, 1, 15);
        proceed();

        // The server's answer for this second applicant leads to the dialog instead of step two.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogMessage().startsWith("2nd applicant is not KYC complaint."));
        // The negative button stays on step one; idling the main looper lets any pending
        // transaction run before the check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(top() instanceof CreateClientInvestorDetailsFragment);

        // A check that the service answers with an HTTP error asks the same.
        System.setProperty("finnsys.services.url", stub.server().rootUrl() + "/gone/");
        proceed();
        // A fresh dialog, not the one already dismissed.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(dialogMessage().startsWith("2nd applicant is not KYC complaint."));
        // The positive button goes on to step two regardless and carries the second PAN.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(top() instanceof CreateClientContactDetailsFragment);
        assertEquals("DLMPM8765N", top().getArguments().getString("pan2"));
    }

    @Test
    public void stepOneFilledByHandLeadsToAnEmptyStepTwoWhenTheInvestorDetailsCannotBeHad() throws Exception {
        // With these two session values the test expects the investor details not to load, so step
        // one opens with an empty date.
        save("individualPortfolioView", "true");
        save("currentInvestorId", "201");
        open(null);
        assertEquals("", text(R.id.dob));
        type(R.id.dob, "12/01/1985");
        ((RadioButton) view(R.id.rdMale)).setChecked(true);
        // apply is reused here to reach the place of birth edit text.
        apply("placeOfBirth=Pune");
        ((TextInputLayout) view(R.id.inputAnnualIncome)).getEditText().performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        toStepTwoAsHuf();

        assertTrue(top() instanceof CreateClientContactDetailsFragment);
        // Step two gets no investor details either, so its address starts empty.
        assertEquals("", text(R.id.address_1));
    }

    @Test
    public void proceedFromStepOneChecksEachFieldInOrder() throws Exception {
        open(null);
        // Each row makes one change. When the row names a message, proceed is pressed and exactly
        // that message is expected. A null message means the change serves a later row and is not
        // checked alone. Order matters, since each message appears only once every earlier field
        // passes.
        String[][] steps = {
                {null, "Tax Status is required."},
                {"tax_status:" + INDIVIDUAL, "Holding Nature is required."},
                {"holding_nature:" + JOINT, null},
                {"etApplicantFirstName=", "Applicant First Name is required."},
                {"etApplicantFirstName=Ravi", null},
                {"pan_1=", "Applicant 1 PAN is required."},
                {"pan_1=ABCPS1234", "Please enter a valid Applicant 1 PAN."},
                {"pan_1=ABCPS1234K", null},
                {"dob=", "Date of Birth is required."},
                {"dob=12/01/1985", null},
                {"rgGender", "Gender is required."},
                {"rdMale", "Occupation is required."},
                {"placeOfBirth=", null},
                {"occupation:0", "City of Birth is required."},
                {"placeOfBirth=Navi Mumbai", "City of Birth can contain only alphabets without any numbers, spaces or special characters."},
                {"placeOfBirth=Pune", "Applicant 2 details are incomplete."},
                {"etSecondApplicantFirstName=Sunita", null},
                {"pan_2=BQRPS5678L", null},
                {"dob2", "Applicant 3 details are incomplete."},
                {"etThirdApplicantFirstName=", null},
                {"nominee_name=Sunita Sharma", "Nominee details are incomplete."},
                {"nominee_name=", null},
                {"holding_nature:" + SINGLE, "Nominee name is required."},
                {"nominee_name=Sunita Sharma", "Nominee relation is required."},
                {"tax_status:" + MINOR, "Guardian First Name is required."},
                {"etGuardianFirstName=Ravi", "Guardian PAN is required."},
                {"guardian_pan=ABCPS1234K", "Guardian Date of Birth is required."},
        };
        // Filled before the table, so the third applicant block already holds a name when its row
        // comes up.
        type(R.id.etApplicantFirstName, "Ravi");
        type(R.id.etThirdApplicantFirstName, "Aarav");
        for (String[] step : steps) {
            apply(step[0]);
            if (step[1] != null) {
                view(R.id.rlProceed).performClick();
                // The change is the assertion's label, so a failure names its row.
                assertEquals(step[0], step[1], dialogMessage());
            }
        }
        // Every press was refused, so step one is still on top.
        assertTrue(top() instanceof CreateClientInvestorDetailsFragment);
    }

    /**
     * "tax_status:3" picks item 3 of the tax status list, and "pan_1=" types an empty string into
     * pan_1. A null change does nothing, so a row can press proceed without changing anything
     * first.
     */
    private void apply(String change) {
        if (change == null) {
            return;
        }
        // The name is the text before the first "=" or ":", and the value is the rest after that
        // sign.
        String name = change.split("[=:]")[0];
        // The view id is found from its resource name, so each name must match an id in the
        // layout.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        // Place of birth is reached through its TextInputLayout, and a radio group, a radio button
        // and the second date each need their own action.
        if (name.equals("placeOfBirth")) {
            ((TextInputLayout) view(R.id.inputPlaceOfBirth)).getEditText().setText(change.substring(name.length() + 1));
        } else if (name.equals("rgGender")) {
            ((android.widget.RadioGroup) view(id)).clearCheck();
        } else if (name.startsWith("rd")) {
            ((RadioButton) view(id)).setChecked(true);
        } else if (name.equals("dob2")) {
            // The date is fixed, since rows carry no date value.
            pickDate(id, 1987, 2, 3);
        } else if (change.contains(":")) {
            // The value after ":" is parsed as an item index.
            pick(id, Integer.parseInt(change.substring(name.length() + 1)));
        } else {
            type(id, change.substring(name.length() + 1));
        }
    }

    @Test
    public void singleHoldingIsRefusedWhenASingleUserIsPresent() throws Exception {
        // The single_user_present extra is what makes proceed refuse a single holding in this
        // test.
        open(new Intent(RuntimeEnvironment.getApplication(), CreateClientActivity.class)
                .putExtra("single_user_present", true));
        pick(R.id.tax_status, HUF);
        view(R.id.rlProceed).performClick();
        assertEquals("Multiple account with holding nature single cannot be created.", dialogMessage());
    }

    @Test
    public void aBseMasterThatFailsToLoadClosesTheScreen() throws Exception {
        // Removing the occupation master makes that load fail on the default gateway.
        stub.server().data().getJSONObject("masters").remove("occupation");
        open(null);
        assertTrue(activity.isFinishing());
        assertFalse(view(R.id.page_container).isShown());
        // The failure shows as a toast with the generic error text.
        assertEquals(activity.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedNseCredentialsAreReportedAndCloseTheScreen() throws Exception {
        useNse("kiran.mehta", "Kiran@2026");
        // Built without open, since the screen ends on an error dialog rather than showing its
        // page or finishing.
        activity = Robolectric.buildActivity(CreateClientActivity.class).setup().get();
        StubSession.waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertFalse(view(R.id.page_container).isShown());
        assertEquals(activity.getString(R.string.error_nse_masters_with_error_code) + "Invalid NSE credentials",
                dialogMessage());
        // Pressing OK is what finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stepTwoFillsFromTheInvestorDetailsAndHandsAllValuesToBankDetails() throws Exception {
        open(null);
        toStepTwoAsNri();
        assertEquals("Flat 4B, Lotus Court, Baner Road", text(R.id.address_1));
        assertEquals("Near Balewadi Phata", text(R.id.address_2));
        assertEquals("9876543210", text(R.id.mobile));
        // The test expects the mobile number taken from the investor details not to take focus.
        assertFalse(view(R.id.mobile).isFocusable());
        assertEquals("ravi.sharma@example.com", text(R.id.email));
        assertEquals("Pune", text(R.id.city));
        assertEquals("411045", text(R.id.pin_code));
        // The NRI tax status shows the NRI section, and the other gateway's section stays hidden.
        assertTrue(view(R.id.nri_section).isShown());
        assertFalse(view(R.id.nse_section).isShown());

        pick(R.id.state, 1);
        assertEquals("Karnataka", text(R.id.state));
        pick(R.id.mobile_relation, 0);
        assertEquals("Self", text(R.id.mobile_relation));
        pick(R.id.email_relation, 5);
        type(R.id.nri_address_1, "Villa 12, Palm Residences");
        type(R.id.nri_city, "Dubai");
        type(R.id.nri_state, "Dubai");
        type(R.id.nri_pin_code, "00000");
        type(R.id.nri_country, "United Arab Emirates");
        proceed();

        assertTrue(top() instanceof CreateClientBankDetailsFragment);
        Bundle args = top().getArguments();
        // The bundle keeps step one's codes and adds step two's state code and label, pin,
        // relation codes and NRI fields.
        assertEquals("21", args.getString("taxStatus"));
        assertEquals("SI", args.getString("holdingNature"));
        assertEquals("Wife", args.getString("nomineeRelation"));
        assertEquals("KA", args.getString("state"));
        assertEquals("Karnataka", args.getString("state_text"));
        assertEquals("411045", args.getString("pin"));
        assertEquals("SE", args.getString("mobileRelation"));
        assertEquals("GD", args.getString("emailRelation"));
        assertEquals("Dubai", args.getString("nriCity"));
        assertTrue(args.getBoolean("nriDetailsRequired"));
    }

    @Test
    public void withNoGatewayNameStepTwoFillsAndReadsTheBseCityAndPin() throws Exception {
        // The test expects an empty gateway name to behave like the default gateway.
        save("GWNAME", "");
        open(null);
        toStepTwoAsHuf();

        assertTrue(view(R.id.bse_section_2).isShown());
        assertEquals("Pune", text(R.id.city));
        // The typed pin, not the pre-filled one, is what reaches step three.
        type(R.id.pin_code, "411046");
        pick(R.id.state, 0);
        pick(R.id.mobile_relation, 0);
        pick(R.id.email_relation, 0);
        proceed();
        assertTrue(top() instanceof CreateClientBankDetailsFragment);
        assertEquals("411046", top().getArguments().getString("pin"));
    }

    @Test
    public void stepTwoLoadsTheStatesAndTheAddressOnNse() throws Exception {
        useNse("anita.rao", "Anita@2026");
        save("investorName", "Anita Rao");
        open(null);
        toStepTwoAsHuf();

        assertEquals("Step 2", step());
        assertTrue(view(R.id.nse_section).isShown());
        assertFalse(view(R.id.nri_section).isShown());
        // On this gateway city and pin fill their own fields, city_nse and pin_code_nse.
        assertEquals("Bengaluru", text(R.id.city_nse));
        assertEquals("560041", text(R.id.pin_code_nse));
        pick(R.id.state, 2);
        assertEquals("Gujarat", text(R.id.state));
    }

    @Test
    public void proceedFromStepTwoChecksEachFieldInOrder() throws Exception {
        open(null);
        toStepTwoAsNri();
        // Step two reports each refusal as a toast rather than a dialog, and the NRI address
        // fields are checked last.
        String[][] steps = {
                {"address_1=", "Address Line 1 is required."},
                {"address_1=Flat 4B", "State is required."},
                {"state:0", null},
                {"pin_code=", "Pin code is required."},
                {"pin_code=411045", null},
                {"mobile=", "Mobile number is required."},
                {"mobile=9876543210", "Please select the owner of the entered Mobile Number."},
                {"mobile_relation:0", null},
                {"email=", "Email is required."},
                {"email=ravi.sharma@example.com", "Please select the owner of the entered Email."},
                {"email_relation:0", "NRI Address Line 1 is required."},
                {"nri_address_1=Villa 12", "NRI City is required."},
                {"nri_city=Dubai", "NRI State is required."},
                {"nri_state=Dubai", "NRI Pin Code is required."},
                {"nri_pin_code=00000", "NRI Country is required."},
        };
        for (String[] step : steps) {
            apply(step[0]);
            if (step[1] != null) {
                view(R.id.rlProceed).performClick();
                assertEquals(step[0], step[1], ShadowToast.getTextOfLatestToast());
            }
        }
        // Every press was refused, so step two is still on top.
        assertTrue(top() instanceof CreateClientContactDetailsFragment);
    }

    @Test
    public void backFromStepTwoShowsStepOneWithItsValues() throws Exception {
        open(null);
        toStepTwoAsNri();
        assertEquals("Step 2", step());
        // Step two does not keep the press, so the default pops it; idling the looper lets the pop
        // and the back-stack listener run.
        activity.onBackPressed();
        shadowOf(activity.getMainLooper()).idle();

        // Step one comes back with its picked values, and the bar reads Step 1 again.
        assertTrue(top() instanceof CreateClientInvestorDetailsFragment);
        assertEquals("Step 1", step());
        assertEquals("NRI - Repatriable (NRE)", text(R.id.tax_status));
        assertEquals("Sunita Sharma", text(R.id.nominee_name));
        assertTrue(view(R.id.rlProceed).isShown());
        assertFalse(activity.isFinishing());
    }
}
