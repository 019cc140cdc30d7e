/*
 * Collects the first step of creating a client: tax status, holding nature, identity, birth and
 * income details for the main investor, plus optional joint applicants, guardian and nominee. It
 * then passes all of it to the contact details step in a Bundle. On view creation, init wires the
 * pickers and dialogs and prefills values from session and from an investor details service. It
 * also loads four master lists (tax status, holding nature, occupation, country) as XML from the
 * gateway named by the session key GWNAME. NSE and other gateways differ in visible fields, stored
 * country values and validation rules. Proceed runs isValidData, which copies every field into
 * members, then checks KYC for each filled joint applicant PAN, counting replies in
 * panResponseCount before moving on.
 */
package com.fenvora.finnsys.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.KycStatusEnum;
import com.fenvora.finnsys.model.nse.TaxStatusMaster;
import com.fenvora.finnsys.model.response.CheckKycResponse;
import com.google.android.material.textfield.TextInputLayout;
import com.kofigyan.stateprogressbar.StateProgressBar;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the host's back-press and visibility hooks; the visibility hook and onResume cast
 * getActivity() to CreateClientActivity, so the fragment must be hosted by that activity.
 */
public class CreateClientInvestorDetailsFragment extends Fragment implements IFragmentBackPressedListener,
        IFragmentVisibleListener {

    /**
     * Holding nature text field. updateScreenForTaxStatus removes and re-adds its click listener,
     * so whether tapping it opens the picker depends on the last tax status chosen.
     */
    private EditText holding_nature;
    /**
     * The applicant, guardian and nominee strings below start empty and are overwritten from the
     * form by isValidData. moveToContactDetails copies them into the Bundle, so they are only
     * current after a validation pass.
     */
    private String pan1 = "";
    private String secondApplicantFirstName = "";
    private String secondApplicantLastName = "";
    private String applicantName2 = "";
    private String pan2 = "";
    private String dob2 = "";
    private String email2 = "";
    private String mobile2 = "";
    private String thirdApplicantFirstName = "";
    private String thirdApplicantLastName = "";
    private String applicantName3 = "";
    private String pan3 = "";
    private String dob3 = "";
    private String email3 = "";
    private String mobile3 = "";
    private String guardianFirstName = "";
    private String guardianLastName = "";
    private String guardianName = "";
    private String guardianPan = "";
    private String guardianDob = "";
    private String nomineeName = "";
    /**
     * Choices for the nominee relation picker. The chosen label itself, not an index or code,
     * becomes nomineeRelation.
     */
    private String[] nomineeRelationArray = {"Father", "Mother", "Wife", "Husband", "Son", "Daughter", "Brother",
            "Sister", "Father-in-law", "Mother-in-law", "Son-in-law", "Daughter-in-law", "Aunt", "Uncle", "Niece",
            "Nephew", "Grand Father", "Grand Mother", "Others"};
    private String nomineePan = "";
    /**
     * Occupation code taken from occupationCodeList by the picker; null until chosen, which
     * isValidData rejects.
     */
    private String occupation;
    /**
     * Set only by generateClientCode, which runs only on the non-NSE path; stays null on NSE and
     * until that reply arrives.
     */
    private String clientCode;
    /**
     * Code of the chosen tax status; updateScreenForTaxStatus branches on it and isValidData
     * requires it.
     */
    private String taxStatus;
    /**
     * Holding nature code such as SI, JO, AS or ES. It is forced to SI for several tax statuses
     * and reset to null when the user must choose.
     */
    private String holdingNature;
    /**
     * Each of the four ...ApiCode fields holds the service_return_code text from one master
     * response. The masters count as loaded only when all four equal "0"; a field stays null if
     * its parse fails before the code is read.
     */
    private String holdingNatureApiCode;
    private String occupationApiCode;
    /**
     * M or F, filled by getGender from the checked radio button's label.
     */
    private String gender;
    private String applicantFirstName;
    private String applicantLastName;
    private String applicantName1;
    private String countryApiCode;
    private String taxStatusApiCode;
    /**
     * Main applicant's date of birth as shown in the field, dd/MM/yyyy, read from the field by
     * isValidData.
     */
    private String dob;
    private String nomineeRelation = "";
    /**
     * First result object of the investor details service, forwarded as the userInfo string; null
     * if that call produced no result.
     */
    private JSONObject jsonObject;
    /**
     * taxStatusCodeList, taxStatusDescriptionList and taxStatusMasterList are appended together in
     * readTaxResponse, so index i in each refers to the same entry. The tax status dialog relies
     * on this when it looks up the tapped row.
     */
    private List<String> taxStatusCodeList;
    private List<String> taxStatusDescriptionList;
    private List<TaxStatusMaster> taxStatusMasterList = new ArrayList<>();
    /**
     * Parallel code and description lists for holding nature, kept index-aligned the same way as
     * the tax lists.
     */
    private List<String> holdingNatureCodeList;
    private List<String> holdingNatureDescriptionList;
    /**
     * Parallel code and description lists for occupation; the dialog shows descriptions and stores
     * the code at the same index.
     */
    private List<String> occupationCodeList;
    private List<String> occupationDescriptionList;
    /**
     * Parallel lists for country. The country dialog stores the code for NSE and the name for
     * other gateways.
     */
    private List<String> countryCodeList;
    private List<String> countryNameList;
    /**
     * Rebuilt each time the income dialog opens and read back by index in its click handler.
     */
    private List<String> annualIncomeList;
    private LinearLayout llApplicant2;
    private LinearLayout llApplicant3;
    private LinearLayout llGuardianDetails;
    private TextView tvNomineeLabel;
    /**
     * Whether the nominee checks in isValidData apply. It is set by tax status and holding nature
     * choices, and for NSE replaced by the tax master's nominee flag.
     */
    private boolean nomineeRequired = true;
    /**
     * True only after a tax status from the guardian branch of updateScreenForTaxStatus. It skips
     * the PAN 1 checks and turns on the guardian checks.
     */
    private boolean minor = false;
    /**
     * Defaulted in init to IND for NSE or India otherwise, matching the code-versus-name value the
     * country dialog stores for each gateway.
     */
    private String countryOfBirth;
    private String placeOfBirth;
    /**
     * Income band code 31 to 36, not the label shown in the field.
     */
    private String annualIncome;
    /**
     * Per-slot KYC results for applicants 2 and 3. Proceed resets them to false; each is set true
     * either directly when its slot needs no check or by a KYC reply.
     */
    private boolean isSecondApplicantPanValid = false;
    private boolean isThirdApplicantPanValid = false;
    /**
     * Number of slots (2 and 3) that have reported in the current Proceed attempt.
     * panCardsValidated acts when it reaches 2.
     */
    private int panResponseCount = 0;
    private TextInputLayout inputPan;
    /**
     * Gateway name from the session key GWNAME. "NSE" (ignoring case) selects the NSE layout,
     * masters and rules; validation also tests for "BSE" explicitly.
     */
    private String gwName;
    private EditText name_1;
    private TextInputLayout inputPlaceOfBirth;
    private TextInputLayout inputAnnualIncome;
    /**
     * Master entry of the chosen tax status, set by the tax status dialog.
     * updateScreenForTaxStatus reads its nominee flag on NSE.
     */
    private TaxStatusMaster taxStatusObj;
    /**
     * Y or N from the nominee-opted radio group; null until the user picks, which NSE validation
     * rejects when a nominee is required.
     */
    private String nomineeOpted;

    /**
     * Creates the fragment with no arguments; all state is built in init.
     */
    public static CreateClientInvestorDetailsFragment newInstance() {
        return new CreateClientInvestorDetailsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The custom layout is used only when both Config flags are false; either flag selects the
        // common layout. Both layouts must contain every id looked up in init and isValidData,
        // since the lookups are cast and used without null checks.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            view = inflater.inflate(R.layout.custom_fragment_create_client_investor_details, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_create_client_investor_details, container, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init reads views through getView(), which returns the view only after onCreateView has
        // returned, so it runs here.
        init();
    }

    private void init() {
        inputPan = getView().findViewById(R.id.inputPAN);
        name_1 = getView().findViewById(R.id.name_1);
        holding_nature = getView().findViewById(R.id.holding_nature);
        llApplicant2 = getView().findViewById(R.id.llApplicant2);
        llApplicant3 = getView().findViewById(R.id.llApplicant3);
        llGuardianDetails = getView().findViewById(R.id.llGuardianDetails);
        tvNomineeLabel = getView().findViewById(R.id.tvNomineeLabel);
        inputPlaceOfBirth = getView().findViewById(R.id.inputPlaceOfBirth);
        inputAnnualIncome = getView().findViewById(R.id.inputAnnualIncome);
        // Read once here. Every gateway-specific branch in this class compares against this value,
        // so the gateway cannot change while the fragment lives.
        gwName = SessionUtil.getValueForKey(getActivity(), "GWNAME");
        // The master lists start empty and are filled by the XML parsers once the masters arrive.
        // A picker opened before then shows an empty list.
        taxStatusCodeList = new ArrayList<>();
        taxStatusDescriptionList = new ArrayList<>();
        holdingNatureCodeList = new ArrayList<>();
        holdingNatureDescriptionList = new ArrayList<>();
        occupationCodeList = new ArrayList<>();
        occupationDescriptionList = new ArrayList<>();
        countryCodeList = new ArrayList<>();
        countryNameList = new ArrayList<>();
        // A PAN already stored in session is shown and locked against clicks and focus so it
        // cannot be edited.
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "pan"))) {
            inputPan.getEditText().setText(SessionUtil.getValueForKey(getActivity(), "pan"));
            inputPan.getEditText().setClickable(false);
            inputPan.getEditText().setFocusableInTouchMode(false);
            inputPan.getEditText().setFocusable(false);
        }
        getView().findViewById(R.id.tax_status).setOnClickListener(view -> showTaxStatusDialog());
        holding_nature.setOnClickListener(view -> showHoldingNatureDialog());
        // Each date field has its own Calendar, captured by its listener and updated on selection.
        // Reopening a picker therefore starts from the last chosen date rather than today.
        Calendar dobCalendar = Calendar.getInstance();
        final Calendar dob2Calendar = Calendar.getInstance();
        final Calendar dob3Calendar = Calendar.getInstance();
        // investorDob in session is parsed as dd-MMM-yyyy to seed the main picker. A parse failure
        // only logs and leaves today's date.
        if (SessionUtil.hasKey(getActivity(), "investorDob")) {
            DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            try {
                dobCalendar.setTime(dateFormat.parse(SessionUtil.getValueForKey(getActivity(), "investorDob")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Picker months are zero-based like Calendar: picking 5 March 1990 gives month 2 and the
        // field shows 05/03/1990. This listener only fills the text; dob is read back from the
        // field by isValidData.
        DatePickerDialog.OnDateSetListener dobDateSetListener = (view, year, month, day) -> {
            Calendar myCalendar = Calendar.getInstance();
            myCalendar.set(year, month, day);
            dobCalendar.set(year, month, day);
            Date selectedDate = myCalendar.getTime();
            DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            ((TextView) getView().findViewById(R.id.dob)).setText(sdf.format(selectedDate));
        };
        // getInvestorDetails clears this listener when the server supplies a date of birth, so the
        // picker only opens while the date is editable.
        getView().findViewById(R.id.dob).setOnClickListener(
                view -> new DatePickerDialog(getActivity(), dobDateSetListener, dobCalendar.get(Calendar.YEAR),
                        dobCalendar.get(Calendar.MONTH), dobCalendar.get(Calendar.DAY_OF_MONTH)).show());
        // Unlike the main date, dob2 is also stored in its field directly, because isValidData
        // never reads it back from the view and the Bundle sends it as secondApplicantDob.
        DatePickerDialog.OnDateSetListener dob2DateSetListener = (view, year, month, day) -> {
            Calendar myCalendar = Calendar.getInstance();
            myCalendar.set(year, month, day);
            dob2Calendar.set(year, month, day);
            Date selectedDate = myCalendar.getTime();
            DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            ((TextView) getView().findViewById(R.id.dob2)).setText(sdf.format(selectedDate));
            dob2 = sdf.format(selectedDate);
        };
        getView().findViewById(R.id.dob2).setOnClickListener(
                view -> new DatePickerDialog(getActivity(), dob2DateSetListener, dob2Calendar.get(Calendar.YEAR),
                        dob2Calendar.get(Calendar.MONTH), dob2Calendar.get(Calendar.DAY_OF_MONTH)).show());
        // Same as the second applicant: dob3 is stored here and sent as thirdApplicantDob.
        DatePickerDialog.OnDateSetListener dob3DateSetListener = (view, year, month, day) -> {
            Calendar myCalendar = Calendar.getInstance();
            myCalendar.set(year, month, day);
            dob3Calendar.set(year, month, day);
            Date selectedDate = myCalendar.getTime();
            DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            ((TextView) getView().findViewById(R.id.dob3)).setText(sdf.format(selectedDate));
            dob3 = sdf.format(selectedDate);
        };
        getView().findViewById(R.id.dob3).setOnClickListener(
                view -> new DatePickerDialog(getActivity(), dob3DateSetListener, dob3Calendar.get(Calendar.YEAR),
                        dob3Calendar.get(Calendar.MONTH), dob3Calendar.get(Calendar.DAY_OF_MONTH)).show());
        Calendar guardianDobCalendar = Calendar.getInstance();
        // guardianDob is stored here in dd/MM/yyyy; BSE validation requires it for minors.
        DatePickerDialog.OnDateSetListener guardianDobDateSetListener = (view, year, month, day) -> {
            Calendar myCalendar = Calendar.getInstance();
            myCalendar.set(year, month, day);
            guardianDobCalendar.set(year, month, day);
            Date selectedDate = myCalendar.getTime();
            DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            ((TextView) getView().findViewById(R.id.etGuardianDob)).setText(sdf.format(selectedDate));
            guardianDob = sdf.format(selectedDate);
        };
        getView().findViewById(R.id.etGuardianDob).setOnClickListener(
                view -> new DatePickerDialog(getActivity(), guardianDobDateSetListener, guardianDobCalendar.get(Calendar.YEAR),
                        guardianDobCalendar.get(Calendar.MONTH), guardianDobCalendar.get(Calendar.DAY_OF_MONTH)).show());
        // Occupation, country and relation fields open selection dialogs instead of accepting
        // typed text.
        getView().findViewById(R.id.occupation).setOnClickListener(view -> showOccupationDialog());
        getView().findViewById(R.id.countryOfBirth).setOnClickListener(view -> showCountryOfBirthDialog());
        getView().findViewById(R.id.relation).setOnClickListener(view -> showNomineeRelationDialog());
        // Income is chosen from a fixed list of bands; the dialog stores the band code and shows
        // its label.
        inputAnnualIncome.getEditText().setOnClickListener(view -> showAnnualIncomeDialog());
        ((RadioGroup) getView().findViewById(R.id.rgNomineeOpted))
                .setOnCheckedChangeListener((group, checkedId) -> {
                    // Checking rbYes sets Y and shows the extra nominee fields. Any other checked
                    // id sets N and hides them; nomineeOpted stays null until the first check.
                    if (checkedId == R.id.rbYes) {
                        nomineeOpted = "Y";
                        getView().findViewById(R.id.llNomineeAdditionalDetails).setVisibility(View.VISIBLE);
                    } else {
                        nomineeOpted = "N";
                        getView().findViewById(R.id.llNomineeAdditionalDetails).setVisibility(View.GONE);
                    }
                });
        // Proceed: validate, then for each joint applicant slot either start a KYC check or count
        // the slot as done. Every path adds exactly one to panResponseCount per slot, so
        // panCardsValidated sees 2 once both slots have reported.
        getView().findViewById(R.id.rlProceed).setOnClickListener(view -> {
            if (isValidData()) {
                // Reset first so replies from an earlier attempt cannot complete this one.
                panResponseCount = 0;
                isSecondApplicantPanValid = false;
                isThirdApplicantPanValid = false;
                // Slot 2 needs a KYC check only when its block is visible and has a PAN. Otherwise
                // it counts as reported and valid at once.
                if (llApplicant2.getVisibility() == View.VISIBLE) {
                    if (!TextUtils.isEmpty(pan2)) {
                        // arePanCardsValid checks both PANs' format, so a bad third PAN also stops
                        // here before any request is sent.
                        if (!arePanCardsValid()) {
                            return;
                        }
                        Utility.showProgressDialog(getActivity());
                        checkKYCStatus(2, pan2);
                    } else {
                        isSecondApplicantPanValid = true;
                        panResponseCount++;
                    }
                } else {
                    isSecondApplicantPanValid = true;
                    panResponseCount++;
                }
                // Slot 3 follows the same rule as slot 2.
                if (llApplicant3.getVisibility() == View.VISIBLE) {
                    if (!TextUtils.isEmpty(pan3)) {
                        if (!arePanCardsValid()) {
                            return;
                        }
                        Utility.showProgressDialog(getActivity());
                        checkKYCStatus(3, pan3);
                    } else {
                        isThirdApplicantPanValid = true;
                        panResponseCount++;
                    }
                } else {
                    isThirdApplicantPanValid = true;
                    panResponseCount++;
                }
                // Handles the case where neither slot sent a request: the count is already 2 and
                // this call moves on. Example: JO with PAN 2 filled and PAN 3 blank leaves the
                // count at 1 here. The slot 2 reply then raises it to 2 and triggers the move.
                panCardsValidated();
            }
        });
        // Investor details load alongside the master downloads started below; neither waits for
        // the other.
        getInvestorDetails();
        // NSE uses one full-name field per person and hides the split first and last name fields,
        // the guardian date of birth and the nominee sections. The nominee section reappears only
        // when the chosen tax status carries the nominee flag.
        if ("NSE".equalsIgnoreCase(gwName)) {
            ((TextView) getView().findViewById(R.id.name_1)).setText(SessionUtil.getValueForKey(getActivity(), "investorName"));
            getView().findViewById(R.id.tilApplicantFirstName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilApplicantLastName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilSecondApplicantFirstName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilSecondApplicantLastName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilThirdApplicantFirstName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilThirdApplicantLastName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilGuardianFirstName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilGuardianLastName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilGuardianDob).setVisibility(View.GONE);
            getView().findViewById(R.id.llNomineeDetails).setVisibility(View.GONE);
            getView().findViewById(R.id.llNomineeAdditionalDetails).setVisibility(View.GONE);
            countryOfBirth = "IND";
            fetchNSEMasters();
        } else {
            // Other gateways split the session name at single spaces. "AAA BBB CCC" gives first
            // name AAA and last name "BBB CCC"; a one-word name leaves the last name empty.
            String[] arr = SessionUtil.getValueForKey(getActivity(), "investorName").split(" ");
            if (arr.length > 0) {
                ((TextView) getView().findViewById(R.id.etApplicantFirstName)).setText(arr[0]);
                String lastName = "";
                for (int i = 1; i < arr.length; i++) {
                    lastName += (i > 1 ? " " : "") + arr[i];
                }
                ((TextView) getView().findViewById(R.id.etApplicantLastName)).setText(lastName);
            }
            // This path hides the full-name fields and the joint applicants' email and mobile.
            // Validation for those fields runs only on NSE.
            getView().findViewById(R.id.tilApplicantName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilSecondApplicantName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilThirdApplicantName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilGuardianName).setVisibility(View.GONE);
            getView().findViewById(R.id.inputEmail2).setVisibility(View.GONE);
            getView().findViewById(R.id.inputEmail3).setVisibility(View.GONE);
            getView().findViewById(R.id.inputMobile2).setVisibility(View.GONE);
            getView().findViewById(R.id.inputMobile3).setVisibility(View.GONE);
            // Stored as a name because the country dialog stores names on this path.
            countryOfBirth = "India";
            // A client code is requested only on this path; it reaches the next step as
            // clientCode.
            generateClientCode();
            fetchBseMasters();
        }
    }

    /**
     * Empty PANs pass; a non-empty PAN must satisfy Utility.isValidPanNumber. PAN 2 is checked
     * first, so only its toast shows when both are bad.
     */
    private boolean arePanCardsValid() {
        if (!TextUtils.isEmpty(pan2) && !Utility.isValidPanNumber(pan2)) {
            Toast.makeText(getActivity(), "2nd Applicant Pan is invalid", Toast.LENGTH_LONG).show();
            return false;
        }
        if (!TextUtils.isEmpty(pan3) && !Utility.isValidPanNumber(pan3)) {
            Toast.makeText(getActivity(), "3rd Applicant Pan is invalid", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Queries KYC for one joint applicant PAN. On every outcome (reply, failure or no connection)
     * it bumps panResponseCount once and calls panCardsValidated, so the Proceed count completes
     * even when a request fails.
     */
    private void checkKYCStatus(final int applicantNo, String pan) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            RestClient.checkKYCStatus(Config.getArn(getActivity()), SessionUtil.getValueForKey(getActivity(), "investorId"), pan,
                    new Callback<CheckKycResponse>() {
                        @Override
                        public void onResponse(Call<CheckKycResponse> call, Response<CheckKycResponse> response) {
                            // Counted before reading the body so that an empty or unsuccessful
                            // reply still completes the slot.
                            panResponseCount++;
                            CheckKycResponse res = response.body();
                            // A null body or unsuccessful reply leaves the slot's flag false, as
                            // Proceed set it, so the applicant is reported as not KYC compliant.
                            if (res != null && res.isSuccess()) {
                                String kycStatus = res.getData().getKycStatus();
                                // UNKNOWN, FAILED and REJECTED, compared ignoring case, mark the
                                // slot invalid; every other status marks it valid.
                                if (kycStatus.equalsIgnoreCase(KycStatusEnum.UNKNOWN.name()) ||
                                        kycStatus.equalsIgnoreCase(KycStatusEnum.FAILED.name()) ||
                                        kycStatus.equalsIgnoreCase(KycStatusEnum.REJECTED.name())) {
                                    if (applicantNo == 2) {
                                        isSecondApplicantPanValid = false;
                                    } else if (applicantNo == 3) {
                                        isThirdApplicantPanValid = false;
                                    }
                                } else {
                                    if (applicantNo == 2) {
                                        isSecondApplicantPanValid = true;
                                    } else if (applicantNo == 3) {
                                        isThirdApplicantPanValid = true;
                                    }
                                }
                            }
                            panCardsValidated();
                        }

                        @Override
                        public void onFailure(Call<CheckKycResponse> call, Throwable t) {
                            // A transport failure shows an error dialog and then counts the slot
                            // with its flag still false.
                            String error = getString(R.string.error_generic_with_error_code) + t.getMessage();
                            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), error);
                            panResponseCount++;
                            panCardsValidated();
                        }
                    });
        } else {
            // With no connection the slot is counted at once with its flag false, so the user gets
            // both the connection error and the non-compliance prompt.
            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), getString(R.string.internet_connection_error));
            panResponseCount++;
            panCardsValidated();
        }
    }

    // Proceeds only once both the 2nd and 3rd applicant checks have reported, and only once
    // until Proceed starts the count again.
    private void panCardsValidated() {
        if (panResponseCount == 2) {
            panResponseCount++;
            Utility.dismissProgressDialog();
            // Both flags true moves on silently. Otherwise the user is told which applicants lack
            // KYC and may still continue.
            if (isSecondApplicantPanValid && isThirdApplicantPanValid) {
                moveToContactDetails();
            } else {
                showPanInvalidDialog();
            }
        }
    }

    /**
     * The message is chosen by which flags are false, with both-false tested first. Continue still
     * opens the contact step, so a failed KYC check warns but does not block; Cancel leaves the
     * user on this form.
     */
    private void showPanInvalidDialog() {
        String msg = "";
        if (!isSecondApplicantPanValid && !isThirdApplicantPanValid) {
            msg = "2nd and 3rd applicants are not KYC complaint. KYC & FATCA of additional applicant are mandatory for account to be approved";
        } else if (!isThirdApplicantPanValid) {
            msg = "3rd applicant is not KYC complaint. KYC & FATCA of additional applicant are mandatory for account to be approved";
        } else if (!isSecondApplicantPanValid) {
            msg = "2nd applicant is not KYC complaint. KYC & FATCA of additional applicant are mandatory for account to be approved";
        }
        new AlertDialog.Builder(getActivity()).setMessage(msg)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        moveToContactDetails();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Everything the contact step receives travels in this Bundle under these key names. Values
     * come from members last filled by isValidData, plus the visible texts for holding nature,
     * occupation and tax status.
     */
    private void moveToContactDetails() {
        Bundle bundle = new Bundle();
        bundle.putString("clientCode", clientCode);
        bundle.putString("taxStatus", taxStatus);
        bundle.putString("holdingNature", holdingNature);
        bundle.putString("holdingNature_text", holding_nature.getText().toString());
        bundle.putString("gender", gender);
        bundle.putString("occupation", occupation);
        bundle.putString("applicantFirstName", applicantFirstName);
        bundle.putString("applicantLastName", applicantLastName);
        bundle.putString("applicantName1", applicantName1);
        bundle.putString("pan1", pan1);
        bundle.putString("dob", dob);
        bundle.putString("secondApplicantFirstName", secondApplicantFirstName);
        bundle.putString("secondApplicantLastName", secondApplicantLastName);
        bundle.putString("applicantName2", applicantName2);
        bundle.putString("pan2", pan2);
        bundle.putString("email2", email2);
        bundle.putString("mobile2", mobile2);
        bundle.putString("thirdApplicantFirstName", thirdApplicantFirstName);
        bundle.putString("thirdApplicantLastName", thirdApplicantLastName);
        bundle.putString("applicantName3", applicantName3);
        bundle.putString("pan3", pan3);
        bundle.putString("email3", email3);
        bundle.putString("mobile3", mobile3);
        bundle.putString("guardianFirstName", guardianFirstName);
        bundle.putString("guardianLastName", guardianLastName);
        bundle.putString("guardianName", guardianName);
        bundle.putString("guardianPan", guardianPan);
        bundle.putString("guardianDob", guardianDob);
        bundle.putString("nomineeOpted", nomineeOpted);
        bundle.putString("nomineeName", nomineeName);
        bundle.putString("nomineePan", nomineePan);
        bundle.putString("nomineeRelation", nomineeRelation);
        bundle.putBoolean("nomineeRequired", nomineeRequired);
        bundle.putBoolean("minor", minor);
        bundle.putString("placeOfBirth", placeOfBirth);
        bundle.putString("countryOfBirth", countryOfBirth);
        bundle.putString("annualIncome", annualIncome);
        // The investor details JSON is passed as a string, or null when that call produced no
        // result.
        bundle.putString("userInfo", jsonObject == null ? null : jsonObject.toString());
        bundle.putString("occupationDesc", ((TextView) getView().findViewById(R.id.occupation)).getText().toString());
        bundle.putString("taxStatusDesc", ((TextView) getView().findViewById(R.id.tax_status)).getText().toString());
        bundle.putString("secondApplicantDob", dob2);
        bundle.putString("thirdApplicantDob", dob3);
        CreateClientContactDetailsFragment fragment = CreateClientContactDetailsFragment.newInstance();
        fragment.setArguments(bundle);
        // The contact step is added on top with a back stack entry. This fragment stays beneath
        // it, and Back returns here with its fields intact.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .addToBackStack(CreateClientContactDetailsFragment.class.getName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    /**
     * Fetches the logged-in investor's saved profile through the generic service and prefills
     * name, date of birth, place of birth, income, country text and gender. The first result is
     * kept in jsonObject.
     */
    private void getInvestorDetails() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            // Credentials are included only when the session holds them.
            if (SessionUtil.hasKey(getActivity(), "username")) {
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            params.put("svc", "getinvestordetails");
            params.put("tojson", 1);
            // invid is sent only in individual portfolio view; currentInvestorId must then parse
            // as a long.
            if (Boolean.parseBoolean(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"))) {
                params.put("invid", Long.parseLong(SessionUtil.getValueForKey(getActivity(), "currentInvestorId")));
            }
            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    // Only a code of 1 with at least one result is used. Anything else leaves the
                    // form unchanged and jsonObject null.
                    if (response.body() != null) {
                        try {
                            JSONObject res = new JSONObject(response.body());
                            if (res.getInt("code") == 1) {
                                JSONArray resArr = res.getJSONArray("results");
                                if (resArr.length() > 0) {
                                    jsonObject = resArr.getJSONObject(0);
                                    // The reply may arrive after the view is gone, so the prefill
                                    // is skipped when getView() is null.
                                    if (getView() != null) {
                                        if (!TextUtils.isEmpty(jsonObject.optString("name"))) {
                                            // NSE shows the whole name in one locked field; other
                                            // gateways split it into first and last name as init
                                            // does and leave it editable.
                                            if ("NSE".equalsIgnoreCase(gwName)) {
                                                ((EditText) getView().findViewById(R.id.name_1)).setText(jsonObject.optString("name"));
                                                getView().findViewById(R.id.name_1).setClickable(false);
                                                getView().findViewById(R.id.name_1).setFocusable(false);
                                                getView().findViewById(R.id.name_1).setFocusableInTouchMode(false);
                                            } else {
                                                String[] arr = jsonObject.optString("name").split(" ");
                                                if (arr.length > 0) {
                                                    ((TextView) getView().findViewById(R.id.etApplicantFirstName)).setText(arr[0]);
                                                    String lastName = "";
                                                    for (int i = 1; i < arr.length; i++) {
                                                        lastName += (i > 1 ? " " : "") + arr[i];
                                                    }
                                                    ((TextView) getView().findViewById(R.id.etApplicantLastName)).setText(lastName);
                                                }
                                            }
                                        }
                                        // A server date is converted from dd-MMM-yyyy to
                                        // dd/MM/yyyy, the format the picker writes. The field is
                                        // then locked and its click listener removed so the picker
                                        // can no longer open.
                                        if (!TextUtils.isEmpty(jsonObject.optString("dob"))) {
                                            String dob = DateUtils.changeDateFormat(jsonObject.optString("dob"), "dd-MMM-yyyy", "dd/MM/yyyy");
                                            ((EditText) getView().findViewById(R.id.dob)).setText(dob);
                                            getView().findViewById(R.id.dob).setClickable(false);
                                            getView().findViewById(R.id.dob).setFocusable(false);
                                            getView().findViewById(R.id.dob).setFocusableInTouchMode(false);
                                            getView().findViewById(R.id.dob).setOnClickListener(null);
                                        }
                                        if (!TextUtils.isEmpty(jsonObject.optString("birth_place"))) {
                                            inputPlaceOfBirth.getEditText().setText(jsonObject.optString("birth_place"));
                                        }
                                        // annualIncome keeps the code while the field shows the
                                        // matching label. Example: "33" stores 33 and shows 5 Lacs
                                        // to 10 Lacs. A code outside 31 to 36 is kept but shows
                                        // empty text.
                                        if (!TextUtils.isEmpty(jsonObject.optString("income"))) {
                                            annualIncome = jsonObject.optString("income");
                                            String income = "";
                                            switch (jsonObject.optString("income")) {
                                                case "31":
                                                    income = "Below 1 Lakh";
                                                    break;
                                                case "32":
                                                    income = "1 Lac to 5 Lacs";
                                                    break;
                                                case "33":
                                                    income = "5 Lacs to 10 Lacs";
                                                    break;
                                                case "34":
                                                    income = "10 Lacs to 25 Lacs";
                                                    break;
                                                case "35":
                                                    income = "25 Lacs to 1 Crore";
                                                    break;
                                                case "36":
                                                    income = "Above 1 Crore";
                                                    break;
                                            }
                                            inputAnnualIncome.getEditText().setText(income);
                                        }
                                        ((EditText) getView().findViewById(R.id.countryOfBirth)).setText("India");
                                        // The radios are looked up on the activity. getGender
                                        // later reads the checked button's label, so this prefill
                                        // satisfies the gender check.
                                        if (jsonObject.has("gender")) {
                                            switch (jsonObject.optString("gender")) {
                                                case "M":
                                                    ((RadioButton) getActivity().findViewById(R.id.rdMale)).setChecked(true);
                                                    break;
                                                case "F":
                                                    ((RadioButton) getActivity().findViewById(R.id.rdFemale)).setChecked(true);
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    String error = getString(R.string.error_generic_with_error_code) + t.getMessage();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), error);
                }
            }));
        } else {
            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error),
                    getString(R.string.internet_connection_error));
        }
    }

    /**
     * Fetches the four BSE masters together. Observable.zip waits for one reply from each and
     * passes them in list order, so objects[0] to objects[3] are tax, holding nature, occupation
     * and country. Parsing happens in the zip function, before observeOn moves the result to the
     * main thread.
     */
    private void fetchBseMasters() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            List<Observable<String>> allObservables = new ArrayList<>();
            allObservables.add(RestClient.getBseMaster("bse.tax.asp"));
            allObservables.add(RestClient.getBseMaster("bse.holding.asp"));
            allObservables.add(RestClient.getBseMaster("bse.occupation.asp"));
            allObservables.add(RestClient.getBseMaster("bse.country.asp"));
            Observable.zip(allObservables, new Function<Object[], Object>() {
                @Override
                public Object apply(Object[] objects) throws Exception {
                    parseTax((String) objects[0]);
                    parseHoldingNature((String) objects[1]);
                    parseOccupation((String) objects[2]);
                    parseCountry((String) objects[3]);
                    return new Object();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    // Success requires all four return codes to equal "0"; a null code fails. On
                    // any other result a generic toast shows and the hosting activity closes.
                    if (taxStatusApiCode != null && holdingNatureApiCode != null && occupationApiCode != null &&
                            countryApiCode != null && "0".equals(taxStatusApiCode) && "0".equals(holdingNatureApiCode) &&
                            "0".equals(occupationApiCode) && "0".equals(countryApiCode)) {
                        Utility.dismissProgressDialog();
                        // The form and the Proceed button are made visible only after every master
                        // has loaded.
                        getView().findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                }
            }, new Consumer<Throwable>() {
                // Request and parse exceptions land here. getActivity() is checked because the
                // fragment may be detached by the time an error arrives.
                @Override
                public void accept(Throwable t) throws Exception {
                    if (getActivity() != null) {
                        String error = getString(R.string.error_generic_with_error_code) + t.getMessage();
                        DialogUtil.showErrorDialog(getActivity(), getString(R.string.dialog_title_error), error);
                    }
                }
            });
        } else {
            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error),
                    getString(R.string.internet_connection_error));
            // Without a connection the masters cannot load, so the hosting activity is closed
            // after the dialog is shown.
            getActivity().finish();
        }
    }

    /**
     * NSE version of the master load: four requests differing only in apiName, zipped and parsed
     * exactly as on the BSE path, with a more detailed error report.
     */
    private void fetchNSEMasters() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            // The app base URL, with /finnsys/app/ removed, is sent URL-encoded as a parameter;
            // the catch only logs.
            String baseUrl = URLConstants.getBaseUrl(getActivity()).replace("/finnsys/app/", "");
            try {
                baseUrl = URLEncoder.encode(baseUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Each request gets its own parameter map carrying the same credentials and base URL,
            // with only apiName changed.
            List<Observable<String>> allObservables = new ArrayList<>();
            Map<String, Object> params = new HashMap<>();
            params.put("userName", SessionUtil.getValueForKey(getActivity(), "username"));
            params.put("password", SessionUtil.getValueForKey(getActivity(), "password"));
            params.put("baseUrl", baseUrl);
            params.put("apiName", "TAX");
            allObservables.add(RestClient.fetchNseMaster(params));
            params = new HashMap<>();
            params.put("userName", SessionUtil.getValueForKey(getActivity(), "username"));
            params.put("password", SessionUtil.getValueForKey(getActivity(), "password"));
            params.put("baseUrl", baseUrl);
            params.put("apiName", "HOLDING_NATURE");
            allObservables.add(RestClient.fetchNseMaster(params));
            params = new HashMap<>();
            params.put("userName", SessionUtil.getValueForKey(getActivity(), "username"));
            params.put("password", SessionUtil.getValueForKey(getActivity(), "password"));
            params.put("baseUrl", baseUrl);
            params.put("apiName", "OCCUPATION");
            allObservables.add(RestClient.fetchNseMaster(params));
            params = new HashMap<>();
            params.put("userName", SessionUtil.getValueForKey(getActivity(), "username"));
            params.put("password", SessionUtil.getValueForKey(getActivity(), "password"));
            params.put("baseUrl", baseUrl);
            params.put("apiName", "COUNTRY");
            allObservables.add(RestClient.fetchNseMaster(params));
            Observable.zip(allObservables, new Function<Object[], Object>() {
                @Override
                public Object apply(Object[] objects) throws Exception {
                    parseTax((String) objects[0]);
                    parseHoldingNature((String) objects[1]);
                    parseOccupation((String) objects[2]);
                    parseCountry((String) objects[3]);
                    return new Object();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    // Same load check as the BSE path: all four return codes must equal "0".
                    if (taxStatusApiCode != null && holdingNatureApiCode != null && occupationApiCode != null &&
                            countryApiCode != null && "0".equals(taxStatusApiCode) && "0".equals(holdingNatureApiCode) &&
                            "0".equals(occupationApiCode) && "0".equals(countryApiCode)) {
                        Utility.dismissProgressDialog();
                        if (getView() != null) {
                            getView().findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // If any return code is "1", the message reports invalid NSE credentials.
                        // Otherwise it lists all four codes, showing null for any master whose
                        // code was never read. Unlike the BSE path, the activity stays open.
                        String error = getString(R.string.error_nse_masters_with_error_code);
                        if ("1".equals(taxStatusApiCode) || "1".equals(holdingNatureApiCode) || "1".equals(occupationApiCode)
                                || "1".equals(countryApiCode)) {
                            error = error + "Invalid NSE credentials";
                        } else {
                            error = error + "\nTax Status Response Code: " + taxStatusApiCode + "\nHolding Nature Response Code: "
                                    + holdingNatureApiCode + "\nOccupation Response Code: " + occupationApiCode +
                                    "\nCountry Response Code: " + countryApiCode;
                        }
                        DialogUtil.showErrorDialog(getActivity(), getString(R.string.dialog_title_error), error);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable t) throws Exception {
                    if (getActivity() != null) {
                        String error = getString(R.string.error_generic_with_error_code) + t.getMessage();
                        DialogUtil.showErrorDialog(getActivity(), getString(R.string.dialog_title_error), error);
                    }
                }
            });
        } else {
            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error),
                    getString(R.string.internet_connection_error));
            getActivity().finish();
        }
    }

    /**
     * Parses one tax master XML string; nextTag moves to the root element before reading. Parse or
     * IO errors are only logged, and if the failure comes before the return code, taxStatusApiCode
     * stays unset and the load check fails.
     */
    private void parseTax(String strXML) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(strXML));
            parser.nextTag();
            readTaxResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans every event to the end of the document. service_return_code is matched
     * case-sensitively and its text read in place. tax_master, matched ignoring case, starts an
     * entry only on its start tag, because its end tag carries the same name.
     */
    private void readTaxResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if ("service_return_code".equals(name)) {
                // The first next() lands on the code's text and the second on its end tag, so the
                // outer loop's next() steps past the element.
                parser.next();
                taxStatusApiCode = parser.getText();
                parser.next();
            } else if ("tax_master".equalsIgnoreCase(name)) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    TaxStatusMaster taxStatusMaster = new TaxStatusMaster();
                    String taxCode = null, taxDesc = null;
                    // Reads children until this tax_master's end tag. Whitespace and end-tag
                    // events either have no name or match no branch, and are ignored.
                    while (parser.next() != XmlPullParser.END_TAG || !"tax_master".equalsIgnoreCase(parser.getName())) {
                        String n = parser.getName();
                        if ("TAX_STATUS_CODE".equalsIgnoreCase(n)) {
                            taxCode = getText(parser);
                            taxStatusMaster.setTaxStatusCode(taxCode);
                        } else if ("TAX_STATUS_DESC".equalsIgnoreCase(n)) {
                            taxDesc = getText(parser);
                            taxStatusMaster.setTaxStatusDescription(taxDesc);
                        } else if ("MINOR_FLAG".equalsIgnoreCase(n)) {
                            // Each flag is true for Y in any case; any other text gives false.
                            taxStatusMaster.setMinorFlag(getText(parser).equalsIgnoreCase("Y"));
                        } else if ("CORPORATE_FLAG".equalsIgnoreCase(n)) {
                            taxStatusMaster.setCorporateFlag(getText(parser).equalsIgnoreCase("Y"));
                        } else if ("NOMINEE_FLAG".equalsIgnoreCase(n)) {
                            taxStatusMaster.setNomineeFlag(getText(parser).equalsIgnoreCase("Y"));
                        } else if ("RESIDENT_FLAG".equalsIgnoreCase(n)) {
                            taxStatusMaster.setResidentFlag(getText(parser).equalsIgnoreCase("Y"));
                        } else if ("JOINTHOLDERS_FLAG".equalsIgnoreCase(n)) {
                            taxStatusMaster.setJointHoldersFlag(getText(parser).equalsIgnoreCase("Y"));
                        }
                    }
                    // Entries lacking a code or a description are left out of all three lists
                    // together, keeping the lists index-aligned.
                    if (taxCode != null && taxDesc != null) {
                        taxStatusCodeList.add(taxCode);
                        taxStatusDescriptionList.add(taxDesc);
                        taxStatusMasterList.add(taxStatusMaster);
                    }
                }
            }
        }
    }

    /**
     * Same wrapper as parseTax, for the holding nature master; errors are only logged.
     */
    private void parseHoldingNature(String strXML) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(strXML));
            parser.nextTag();
            readHoldingNatureResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same scan as readTaxResponse, collecting hold_nature_code and hold_nature_desc from each
     * holding_nature element.
     */
    private void readHoldingNatureResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if ("service_return_code".equals(name)) {
                parser.next();
                holdingNatureApiCode = parser.getText();
                parser.next();
            } else if ("holding_nature".equalsIgnoreCase(name)) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String code = null, desc = null;
                    while (parser.next() != XmlPullParser.END_TAG || !"holding_nature".equalsIgnoreCase(parser.getName())) {
                        String n = parser.getName();
                        if ("hold_nature_code".equalsIgnoreCase(n)) {
                            code = getText(parser);
                        } else if ("hold_nature_desc".equalsIgnoreCase(n)) {
                            desc = getText(parser);
                        }
                    }
                    // Only complete pairs are appended, so the code at index i always belongs to
                    // the description the dialog shows at i.
                    if (code != null && desc != null) {
                        holdingNatureCodeList.add(code);
                        holdingNatureDescriptionList.add(desc);
                    }
                }
            }
        }
    }

    /**
     * Same wrapper as parseTax, for the occupation master.
     */
    private void parseOccupation(String strXML) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(strXML));
            parser.nextTag();
            readOccupationResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same scan as readTaxResponse, collecting occupation_code and occupation_desc from each
     * occupation_master element.
     */
    private void readOccupationResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if ("service_return_code".equals(name)) {
                parser.next();
                occupationApiCode = parser.getText();
                parser.next();
            } else if ("occupation_master".equalsIgnoreCase(name)) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String code = null, desc = null;
                    while (parser.next() != XmlPullParser.END_TAG || !"occupation_master".equalsIgnoreCase(parser.getName())) {
                        String n = parser.getName();
                        if ("occupation_code".equalsIgnoreCase(n)) {
                            code = getText(parser);
                        } else if ("occupation_desc".equalsIgnoreCase(n)) {
                            desc = getText(parser);
                        }
                    }
                    if (code != null && desc != null) {
                        occupationCodeList.add(code);
                        occupationDescriptionList.add(desc);
                    }
                }
            }
        }
    }

    /**
     * Same wrapper as parseTax, for the country master.
     */
    private void parseCountry(String strXML) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(strXML));
            parser.nextTag();
            readCountryResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same scan as readTaxResponse, collecting country_code and country_name from each
     * country_master element.
     */
    private void readCountryResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if ("service_return_code".equals(name)) {
                parser.next();
                countryApiCode = parser.getText();
                parser.next();
            } else if ("country_master".equalsIgnoreCase(name)) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String code = null, desc = null;
                    while (parser.next() != XmlPullParser.END_TAG || !"country_master".equalsIgnoreCase(parser.getName())) {
                        String n = parser.getName();
                        if ("country_code".equalsIgnoreCase(n)) {
                            code = getText(parser);
                        } else if ("country_name".equalsIgnoreCase(n)) {
                            desc = getText(parser);
                        }
                    }
                    if (code != null && desc != null) {
                        countryCodeList.add(code);
                        countryNameList.add(desc);
                    }
                }
            }
        }
    }

    /**
     * Expects the parser on a leaf element's start tag. It returns that element's text and leaves
     * the parser on the matching end tag, so the caller's loop continues from there. Example: on
     * <country_code>X</country_code> it returns X.
     */
    private String getText(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.next();
        String value = parser.getText();
        parser.next();
        return value;
    }

    @Override
    public boolean backPressed() {
        return false;
    }

    @Override
    public void onFragmentVisible() {
        ((CreateClientActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.ONE);
        ((CreateClientActivity) getActivity()).showHideState(true);
    }

    @Override
    public void onResume() {
        ((CreateClientActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.ONE);
        ((CreateClientActivity) getActivity()).showHideState(true);
        super.onResume();
    }

    /**
     * Requests a new client code from the generic service; only this path sets clientCode. A reply
     * with a code other than 1 shows a generic error and leaves clientCode unset.
     */
    private void generateClientCode() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username")) {
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            params.put("svc", "generatebseclientcode");
            RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject responseObj = new JSONObject(response.body());
                            if (responseObj.getInt("code") == 1) {
                                // The code is read from the bsecode key; getString throws if it is
                                // absent, and the catch only logs.
                                clientCode = responseObj.getString("bsecode");
                            } else {
                                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), getString(R.string.generic_error));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    String error = getString(R.string.error_generic_with_error_code) + t.getMessage();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), error);
                }

                @Override
                public void onResponseError() {
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), getString(R.string.generic_error));
                }
            }));
        } else {
            DialogUtil.showNoInternetConnectionDialog(getActivity());
        }
    }

    /**
     * The tapped row's index looks up taxStatusCodeList and taxStatusMasterList, which line up
     * with the description list shown. updateScreenForTaxStatus runs before the label is set and
     * may change holding nature and section visibility.
     */
    private void showTaxStatusDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        builder.setTitle("Select Tax Status");
        arrayAdapter.addAll(taxStatusDescriptionList);
        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setAdapter(
                arrayAdapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        taxStatus = taxStatusCodeList.get(which);
                        taxStatusObj = taxStatusMasterList.get(which);
                        updateScreenForTaxStatus();
                        ((TextView) getView().findViewById(R.id.tax_status)).setText(arrayAdapter.getItem(which));
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Stores the holding nature code at the tapped index, then reshapes the applicant sections for
     * it.
     */
    private void showHoldingNatureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        builder.setTitle("Select Holding Nature");
        arrayAdapter.addAll(holdingNatureDescriptionList);
        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setAdapter(
                arrayAdapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        holdingNature = holdingNatureCodeList.get(which);
                        updateScreenForHoldingNature();
                        holding_nature.setText(arrayAdapter.getItem(which));
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Stores the occupation code at the tapped index; the field shows its description, which also
     * goes to the next step as occupationDesc.
     */
    private void showOccupationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        builder.setTitle("Select Occupation");
        arrayAdapter.addAll(occupationDescriptionList);
        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setAdapter(
                arrayAdapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        occupation = occupationCodeList.get(which);
                        ((TextView) getView().findViewById(R.id.occupation)).setText(arrayAdapter.getItem(which));
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * The displayed name is the same for both gateways, but the stored value differs: NSE keeps
     * the country code, others the name.
     */
    private void showCountryOfBirthDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        builder.setTitle("Select Country of Birth");
        arrayAdapter.addAll(countryNameList);
        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setAdapter(
                arrayAdapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ("NSE".equalsIgnoreCase(gwName)) {
                            countryOfBirth = countryCodeList.get(which);
                        } else {
                            countryOfBirth = countryNameList.get(which);
                        }
                        ((TextView) getView().findViewById(R.id.countryOfBirth)).setText(arrayAdapter.getItem(which));
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Shows the six fixed income bands; the list is rebuilt on each opening so the click handler
     * can read it back by index.
     */
    private void showAnnualIncomeDialog() {
        annualIncomeList = new ArrayList<>();
        annualIncomeList.add("Below 1 Lakh");
        annualIncomeList.add("1 Lac to 5 Lacs");
        annualIncomeList.add("5 Lacs to 10 Lacs");
        annualIncomeList.add("10 Lacs to 25 Lacs");
        annualIncomeList.add("25 Lacs to 1 Crore");
        annualIncomeList.add("Above 1 Crore");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        builder.setTitle("Select Annual Income");
        arrayAdapter.addAll(annualIncomeList);
        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setAdapter(
                arrayAdapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen label maps to a band code; for example, 10 Lacs to 25 Lacs
                        // becomes 34. The field shows the label.
                        String annualIncomeValue = annualIncomeList.get(which);
                        switch (annualIncomeValue) {
                            case "Below 1 Lakh":
                                annualIncome = "31";
                                break;
                            case "1 Lac to 5 Lacs":
                                annualIncome = "32";
                                break;
                            case "5 Lacs to 10 Lacs":
                                annualIncome = "33";
                                break;
                            case "10 Lacs to 25 Lacs":
                                annualIncome = "34";
                                break;
                            case "25 Lacs to 1 Crore":
                                annualIncome = "35";
                                break;
                            case "Above 1 Crore":
                                annualIncome = "36";
                                break;
                        }
                        inputAnnualIncome.getEditText().setText(annualIncomeList.get(which));
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * The relation label chosen is stored as is and shown in the field.
     */
    private void showNomineeRelationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        builder.setTitle("Select Nominee Relation");
        arrayAdapter.addAll(nomineeRelationArray);
        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setAdapter(
                arrayAdapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        nomineeRelation = arrayAdapter.getItem(which);
                        ((TextView) getView().findViewById(R.id.relation)).setText(nomineeRelation);
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Reshapes the form for the chosen tax status. It first detaches the holding nature click
     * listener; only the last two branches attach it again, so in the others holding nature stays
     * fixed at SI.
     */
    private void updateScreenForTaxStatus() {
        holding_nature.setOnClickListener(null);
        // This code set selects the guardian layout: holding is SI, PAN 1 and the joint blocks are
        // hidden, the guardian block is shown, minor is set and the nominee is optional.
        if ("02".equalsIgnoreCase(taxStatus) || "26".equalsIgnoreCase(taxStatus) ||
                "28".equalsIgnoreCase(taxStatus) || "42".equalsIgnoreCase(taxStatus)) {
            holdingNature = "SI";
            holding_nature.setText("Single");
            name_1.setHint("Minor Investor Name");
            inputPan.setVisibility(View.GONE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.VISIBLE);
            tvNomineeLabel.setText("Nominee Details (Optional)");
            nomineeRequired = false;
            minor = true;
        }
        else if ("03".equalsIgnoreCase(taxStatus) || "05".equalsIgnoreCase(taxStatus) ||
                "12".equalsIgnoreCase(taxStatus) || "07".equalsIgnoreCase(taxStatus) ||
                "04".equalsIgnoreCase(taxStatus) || "23".equalsIgnoreCase(taxStatus) ||
                "38".equalsIgnoreCase(taxStatus) || "72".equalsIgnoreCase(taxStatus) ||
                "33".equalsIgnoreCase(taxStatus) || "47".equalsIgnoreCase(taxStatus) ||
                "35".equalsIgnoreCase(taxStatus) || "36".equalsIgnoreCase(taxStatus) ||
                "37".equalsIgnoreCase(taxStatus) || "27".equalsIgnoreCase(taxStatus) ||
                "48".equalsIgnoreCase(taxStatus) || "10".equalsIgnoreCase(taxStatus) ||
                "22".equalsIgnoreCase(taxStatus) || "06".equalsIgnoreCase(taxStatus) ||
                "34".equalsIgnoreCase(taxStatus) || "31".equalsIgnoreCase(taxStatus) ||
                "43".equalsIgnoreCase(taxStatus) || "45".equalsIgnoreCase(taxStatus) ||
                "46".equalsIgnoreCase(taxStatus) || "44".equalsIgnoreCase(taxStatus) ||
                "09".equalsIgnoreCase(taxStatus) || "32".equalsIgnoreCase(taxStatus) ||
                "08".equalsIgnoreCase(taxStatus)) {
            // For the long code set above, the holding is fixed to SI with PAN 1 shown, no joint
            // or guardian blocks, and an optional nominee.
            holdingNature = "SI";
            holding_nature.setText("Single");
            name_1.setHint("Full Name");
            inputPan.setVisibility(View.VISIBLE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            tvNomineeLabel.setText("Nominee Details (Optional)");
            nomineeRequired = false;
            minor = false;
        }
        else if ("13".equalsIgnoreCase(taxStatus)) {
            // Code 13 is also fixed to SI, but the nominee becomes required.
            holdingNature = "SI";
            holding_nature.setText("Single");
            name_1.setHint("Full Name");
            inputPan.setVisibility(View.VISIBLE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            tvNomineeLabel.setText("Nominee Details");
            nomineeRequired = true;
            minor = false;
        }
        else if ("41".equalsIgnoreCase(taxStatus)) {
            // Code 41 lets the user pick holding nature again; holdingNature is cleared so
            // validation demands a fresh choice, and the nominee stays optional.
            holding_nature.setOnClickListener(view -> showHoldingNatureDialog());
            holdingNature = null;
            holding_nature.setText("Select Holding Nature");
            name_1.setHint("Full Name");
            inputPan.setVisibility(View.VISIBLE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            tvNomineeLabel.setText("Nominee Details (Optional)");
            nomineeRequired = false;
            minor = false;
        }
        else {
            // Any other code lets the user pick holding nature and clears the previous choice; the
            // nominee label is shown without "(Optional)".
            holding_nature.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHoldingNatureDialog();
                }
            });
            holdingNature = null;
            holding_nature.setText("Select Holding Nature");
            name_1.setHint("Full Name");
            inputPan.setVisibility(View.VISIBLE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            tvNomineeLabel.setText("Nominee Details");
            minor = false;
        }
        // For NSE, the tax master's nominee flag replaces whatever nomineeRequired the branch set,
        // and decides whether the nominee section and its opt-in controls show. taxStatusObj must
        // already be set, which showTaxStatusDialog does just before calling this.
        if ("NSE".equalsIgnoreCase(gwName)) {
            nomineeRequired = taxStatusObj.getNomineeFlag();
            if (nomineeRequired) {
                getView().findViewById(R.id.llNomineeDetails).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.tvNomineeOpted).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.rgNomineeOpted).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.tilNomineePan).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.llNomineeDetails).setVisibility(View.GONE);
            }
        }
    }

    /**
     * SI hides the joint blocks and requires a nominee. Any other code shows the applicant 2 and 3
     * blocks and makes the nominee optional. Because this runs on each holding nature pick, it
     * overrides nomineeRequired set earlier by the tax status.
     */
    private void updateScreenForHoldingNature() {
        if ("SI".equalsIgnoreCase(holdingNature)) {
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            nomineeRequired = true;
        } else {
            llApplicant2.setVisibility(View.VISIBLE);
            llApplicant3.setVisibility(View.VISIBLE);
            llGuardianDetails.setVisibility(View.GONE);
            nomineeRequired = false;
        }
    }

    /**
     * Copies every form field into members, then checks rules in a fixed order. The first failure
     * shows its message and returns false, so the user sees one problem at a time.
     * moveToContactDetails sends these members, so this must run before any move.
     */
    private boolean isValidData() {
        // When the host was started with single_user_present, another single-holder account cannot
        // be created, so SI is refused before any field is read.
        if (getActivity() instanceof CreateClientActivity &&
                getActivity().getIntent() != null &&
                getActivity().getIntent().getBooleanExtra("single_user_present", false) &&
                "SI".equalsIgnoreCase(holdingNature)) {
            DialogUtil.showDialog(getActivity(), "",
                    "Multiple account with holding nature single cannot be created.");
            return false;
        }
        applicantFirstName = ((EditText) getView().findViewById(R.id.etApplicantFirstName)).getText().toString();
        applicantLastName = ((EditText) getView().findViewById(R.id.etApplicantLastName)).getText().toString();
        applicantName1 = ((EditText) getView().findViewById(R.id.name_1)).getText().toString();
        pan1 = ((EditText) getView().findViewById(R.id.pan_1)).getText().toString();
        dob = ((EditText) getView().findViewById(R.id.dob)).getText().toString();
        secondApplicantFirstName = ((EditText) getView().findViewById(R.id.etSecondApplicantFirstName)).getText().toString();
        secondApplicantLastName = ((EditText) getView().findViewById(R.id.etSecondApplicantLastName)).getText().toString();
        applicantName2 = ((EditText) getView().findViewById(R.id.name_2)).getText().toString();
        pan2 = ((EditText) getView().findViewById(R.id.pan_2)).getText().toString();
        email2 = ((EditText) getView().findViewById(R.id.email2)).getText().toString();
        mobile2 = ((EditText) getView().findViewById(R.id.mobile2)).getText().toString();
        thirdApplicantFirstName = ((EditText) getView().findViewById(R.id.etThirdApplicantFirstName)).getText().toString();
        thirdApplicantLastName = ((EditText) getView().findViewById(R.id.etThirdApplicantLastName)).getText().toString();
        applicantName3 = ((EditText) getView().findViewById(R.id.name_3)).getText().toString();
        pan3 = ((EditText) getView().findViewById(R.id.pan_3)).getText().toString();
        email3 = ((EditText) getView().findViewById(R.id.email3)).getText().toString();
        mobile3 = ((EditText) getView().findViewById(R.id.mobile3)).getText().toString();
        guardianFirstName = ((EditText) getView().findViewById(R.id.etGuardianFirstName)).getText().toString();
        guardianLastName = ((EditText) getView().findViewById(R.id.etGuardianLastName)).getText().toString();
        guardianName = ((EditText) getView().findViewById(R.id.guardian_name)).getText().toString();
        guardianPan = ((EditText) getView().findViewById(R.id.guardian_pan)).getText().toString();
        nomineeName = ((EditText) getView().findViewById(R.id.nominee_name)).getText().toString();
        nomineePan = ((EditText) getView().findViewById(R.id.etNomineePan)).getText().toString();
        placeOfBirth = inputPlaceOfBirth.getEditText().getText().toString();
        // Ten characters: five capital letters, four digits, one capital letter. ABCDE1234F
        // matches; lowercase or a shorter value does not.
        Pattern panPattern = Pattern.compile("[A-Z]{5}[0-9]{4}[A-Z]{1}");
        if (TextUtils.isEmpty(taxStatus)) {
            DialogUtil.showDialog(getActivity(), "", "Tax Status is required.");
            return false;
        } else if (TextUtils.isEmpty(holdingNature)) {
            DialogUtil.showDialog(getActivity(), "", "Holding Nature is required.");
            return false;
        } else if ("BSE".equalsIgnoreCase(gwName) && TextUtils.isEmpty(applicantFirstName)) {
            DialogUtil.showDialog(getActivity(), "", "Applicant First Name is required.");
            return false;
        } else if ("NSE".equalsIgnoreCase(gwName) && TextUtils.isEmpty(applicantName1)) {
            DialogUtil.showDialog(getActivity(), "", "Applicant 1 Name is required.");
            return false;
        } else if (!minor && TextUtils.isEmpty(pan1)) {
            DialogUtil.showDialog(getActivity(), "", "Applicant 1 PAN is required.");
            return false;
        } else if (!minor && !panPattern.matcher(pan1).matches()) {
            DialogUtil.showDialog(getActivity(), "", "Please enter a valid Applicant 1 PAN.");
            return false;
        } else if (TextUtils.isEmpty(dob)) {
            DialogUtil.showDialog(getActivity(), "", "Date of Birth is required.");
            return false;
        } else if (TextUtils.isEmpty(getGender())) {
            DialogUtil.showDialog(getActivity(), "", "Gender is required.");
            return false;
        } else if (TextUtils.isEmpty(occupation)) {
            DialogUtil.showDialog(getActivity(), "", "Occupation is required.");
            return false;
        } else if (TextUtils.isEmpty(placeOfBirth)) {
            DialogUtil.showDialog(getActivity(), "", "City of Birth is required.");
            return false;
        } else if ("BSE".equalsIgnoreCase(gwName) &&
                !placeOfBirth.matches("[a-zA-Z]+")) {
            // BSE allows letters only: "Pune" passes, "New Delhi" fails on the space.
            DialogUtil.showDialog(getActivity(), "", "City of Birth can contain only alphabets without any numbers, spaces or special characters.");
            return false;
        } else if ("NSE".equalsIgnoreCase(gwName) &&
                !placeOfBirth.matches("[a-zA-Z0-9 ]+")) {
            // NSE also allows digits and spaces, so "New Delhi" passes but "St. Ives" fails on the
            // dot.
            DialogUtil.showDialog(getActivity(), "", "City of Birth can contain only alphabets, numbers and spaces without any special characters.");
            return false;
        } else if (TextUtils.isEmpty(countryOfBirth)) {
            DialogUtil.showDialog(getActivity(), "", "Country of Birth is required.");
            return false;
        } else if (TextUtils.isEmpty(annualIncome)) {
            DialogUtil.showDialog(getActivity(), "", "Annual Income is required.");
            return false;
        } else if (additionalApplicantRequired() && !secondApplicantDetailsValid()) {
            DialogUtil.showDialog(getActivity(), "", "Applicant 2 details are incomplete.");
            return false;
        } else if (additionalApplicantRequired() && !thirdApplicantDetailsValid()) {
            DialogUtil.showDialog(getActivity(), "", "Applicant 3 details are incomplete.");
            return false;
        } else if ("BSE".equalsIgnoreCase(gwName) && minor && TextUtils.isEmpty(guardianFirstName)) {
            DialogUtil.showDialog(getActivity(), "", "Guardian First Name is required.");
            return false;
        } else if ("NSE".equalsIgnoreCase(gwName) && minor && TextUtils.isEmpty(guardianName)) {
            DialogUtil.showDialog(getActivity(), "", "Guardian Name is required.");
            return false;
        } else if (minor && TextUtils.isEmpty(guardianPan)) {
            DialogUtil.showDialog(getActivity(), "", "Guardian PAN is required.");
            return false;
        } else if ("BSE".equalsIgnoreCase(gwName) && minor && TextUtils.isEmpty(guardianDob)) {
            DialogUtil.showDialog(getActivity(), "", "Guardian Date of Birth is required.");
            return false;
        } else if ("BSE".equalsIgnoreCase(gwName) && nomineeRequired && TextUtils.isEmpty(nomineeName)) {
            DialogUtil.showDialog(getActivity(), "", "Nominee name is required.");
            return false;
        } else if ("BSE".equalsIgnoreCase(gwName) && nomineeRequired && TextUtils.isEmpty(nomineeRelation)) {
            DialogUtil.showDialog(getActivity(), "", "Nominee relation is required.");
            return false;
        } else if ("NSE".equalsIgnoreCase(gwName) && nomineeRequired && TextUtils.isEmpty(nomineeOpted)) {
            DialogUtil.showDialog(getActivity(), "", "Do you want to declare a nominee? is required.");
            return false;
        } else if ("NSE".equalsIgnoreCase(gwName) && nomineeRequired &&
                "Y".equalsIgnoreCase(nomineeOpted) && TextUtils.isEmpty(nomineeName)) {
            DialogUtil.showDialog(getActivity(), "", "Nominee name is required.");
            return false;
        } else if ("NSE".equalsIgnoreCase(gwName) && nomineeRequired &&
                "Y".equalsIgnoreCase(nomineeOpted) && TextUtils.isEmpty(nomineePan)) {
            DialogUtil.showDialog(getActivity(), "", "Nominee PAN is required.");
            return false;
        } else if ("NSE".equalsIgnoreCase(gwName) && nomineeRequired &&
                "Y".equalsIgnoreCase(nomineeOpted) && !panPattern.matcher(nomineePan).matches()) {
            DialogUtil.showDialog(getActivity(), "", "Please enter a valid Nominee PAN.");
            return false;
        } else if ("NSE".equalsIgnoreCase(gwName) && nomineeRequired &&
                "Y".equalsIgnoreCase(nomineeOpted) && TextUtils.isEmpty(nomineeRelation)) {
            DialogUtil.showDialog(getActivity(), "", "Nominee relation is required.");
            return false;
        } else if ((!TextUtils.isEmpty(nomineeName) && TextUtils.isEmpty(nomineeRelation)) || (TextUtils.isEmpty(nomineeName) && !TextUtils.isEmpty(nomineeRelation))) {
            DialogUtil.showDialog(getActivity(), "", "Nominee details are incomplete.");
            return false;
        }
        return true;
    }

    /**
     * JO, AS and ES (ignoring case) need joint applicant details; any other holding nature,
     * including null, does not.
     */
    private boolean additionalApplicantRequired() {
        return "JO".equalsIgnoreCase(holdingNature) || "AS".equalsIgnoreCase(holdingNature) || "ES".equalsIgnoreCase(holdingNature);
    }

    /**
     * PAN and date of birth are always needed. BSE also needs a first name; NSE needs full name,
     * email and mobile. Example: on NSE with PAN, date, name and email filled but mobile empty,
     * the result is false.
     */
    private boolean secondApplicantDetailsValid() {
        return !TextUtils.isEmpty(pan2) && !TextUtils.isEmpty(dob2) &&
                !("BSE".equalsIgnoreCase(gwName) && TextUtils.isEmpty(secondApplicantFirstName)) &&
                (!"NSE".equalsIgnoreCase(gwName) || (!TextUtils.isEmpty(applicantName2) &&
                        !TextUtils.isEmpty(email2) && !TextUtils.isEmpty(mobile2)));
    }

    // The third applicant is optional: valid when left blank, otherwise PAN, DOB (and contact details for NSE) are needed.
    private boolean thirdApplicantDetailsValid() {
        // Example on BSE: with the third first name blank the result is true even if PAN 3 is
        // filled. On NSE, a filled name with PAN and date but no email gives false. For a gateway
        // named neither NSE nor BSE the first part is always true.
        return ((!"NSE".equalsIgnoreCase(gwName) || TextUtils.isEmpty(applicantName3)) &&
                (!"BSE".equalsIgnoreCase(gwName) || TextUtils.isEmpty(thirdApplicantFirstName))) ||
                (!TextUtils.isEmpty(pan3) && !TextUtils.isEmpty(dob3) &&
                        (!"NSE".equalsIgnoreCase(gwName) || (!TextUtils.isEmpty(email3) && !TextUtils.isEmpty(mobile3))));
    }

    /**
     * Maps the checked radio's label Male or Female to M or F. With nothing checked, or another
     * label, it returns the last value stored, which starts as null and fails the gender check.
     */
    private String getGender() {
        RadioGroup radioGroup = getView().findViewById(R.id.rgGender);
        RadioButton selectedRadioButton = getView().findViewById(radioGroup.getCheckedRadioButtonId());
        if (selectedRadioButton == null) {
            return gender;
        }
        switch (selectedRadioButton.getText().toString()) {
            case "Male":
                gender = "M";
                break;
            case "Female":
                gender = "F";
                break;
        }
        return gender;
    }
}
