/*
 * Lets an investor view and edit their profile (name, email, date of birth, mobile and PAN) and
 * shows the advisor's contact details, all pre-filled from SessionUtil. Proceed runs
 * isValidProfileData, which copies the inputs into shared fields. updateProfile then sends those
 * fields to the "updateinvestor" service and, on success, writes them back into the session. It
 * chains into callHomeService, which refreshes session flags and leaves for the next screen. When
 * launched with FROM=LOGIN_FLOW, the family list is also fetched on start and the home step
 * continues to PanDetailsActivity instead of the home screen.
 */
package com.fenvora.finnsys.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.KycStatusEnum;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Built once in onCreate with the stored birth date (or today) as its start, then reused each
     * time the date field is tapped.
     */
    private DatePickerDialog datePickerDialog;
    private ImageView imgCrossDate, imgCrossName, imgCrossEmail, imgCrossMobile, imgCrossPan;
    /**
     * Filled by isValidProfileData from the inputs just before the update request; the request's
     * success callback reads these same values to save into the session, so they must not change
     * between validation and the response.
     */
    private String name, email, dob, mobile, pan;
    private EditText etName, etEmail, etMobile, etPan;
    private TextView tvAdvisorName, tvAddress, tvEmail, tvWebsite, tvMobile;
    private RelativeLayout rlProceed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The custom layout is used only when both flags are false; any other combination uses the
        // common layout. Both layouts must contain every view id looked up below, or findViewById
        // returns null.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.custom_activity_profile);
        } else {
            setContentView(R.layout.activity_profile);
        }



        tvAdvisorName = findViewById(R.id.tvAdvisorName);
        tvAddress = findViewById(R.id.tvAddress);
        tvEmail = findViewById(R.id.tvEmail);
        tvWebsite = findViewById(R.id.tvWebsite);
        tvMobile = findViewById(R.id.tvMobile);
        rlProceed = findViewById(R.id.rlProceed);
        imgCrossName = findViewById(R.id.imgCrossName);
        imgCrossEmail = findViewById(R.id.imgCrossEmail);
        imgCrossMobile = findViewById(R.id.imgCrossMobile);
        imgCrossPan = findViewById(R.id.imgCrossPan);
        imgCrossDate = findViewById(R.id.imgCrossDate);
        etName = findViewById(R.id.name_field);
        etEmail = findViewById(R.id.email_field);
        etMobile = findViewById(R.id.etMobile);
        etPan = findViewById(R.id.etPan);
        // Typed letters are upper-cased as they are entered, so lowercase PAN input can still pass
        // the uppercase-only pattern in isValidProfileData.
        etPan.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        tvAdvisorName.setText(SessionUtil.getValueForKey(ProfileActivity.this,
                "advisor_name"));
        tvAddress.setText(SessionUtil.getValueForKey(ProfileActivity.this,
                "advisor_address"));
        tvEmail.setText(SessionUtil.getValueForKey(ProfileActivity.this,
                "advisor_email"));
        tvWebsite.setText(SessionUtil.getValueForKey(ProfileActivity.this,
                "advisor_website"));
        tvMobile.setText(SessionUtil.getValueForKey(ProfileActivity.this,
                "advisor_mobile"));

        // The family list is fetched only in the login flow, and Proceed is made visible only
        // outside it. In the login flow, the button keeps whatever visibility the layout gives it.
        if(getIntent().hasExtra("FROM") && "LOGIN_FLOW".equals(getIntent().getStringExtra("FROM"))){
            getFamilyDetails();
        } else {
            rlProceed.setVisibility(View.VISIBLE);
        }

        final EditText tvDate = findViewById(R.id.dob_field);
        // The date field always gets a live clear icon, even when a stored birth date exists.
        // Because the listener is attached before the stored value is set further down, that
        // setText fires the watcher and shows the icon.
        enableCross(imgCrossDate, tvDate);

        DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are zero-based, like Calendar, so they pass straight through.
                // Picking 5 March 2020 gives month 2, shown as "05-Mar-2020" with English month
                // names. The month text follows the device's default locale.
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day);
                Date date = calendar.getTime();
                DateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
                tvDate.setText(formatter.format(date));
            }
        };

        Calendar calendar = Calendar.getInstance();
        // The stored birth date is parsed with the same dd-MMM-yyyy pattern the picker writes. If
        // parsing fails, the exception is only logged and the picker opens on today's date.
        if (SessionUtil.hasKey(this, "investorDob")) {
            DateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
            try {
                calendar.setTime(formatter.parse(SessionUtil.getValueForKey(this, "investorDob")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        datePickerDialog = new DatePickerDialog(this, onDateSet, year, month, day);
        // Capping the picker at the current moment stops a future birth date from being chosen.
        datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());

        findViewById(R.id.dob_field).setOnClickListener(v -> datePickerDialog.show());

        // A stored name is shown read-only and gets no clear icon. Only a missing name leaves the
        // field editable with a clear button.
        if (SessionUtil.hasKey(this, "investorName")) {
            etName.setText(SessionUtil.getValueForKey(this, "investorName"));
            etName.setEnabled(false);
        } else {
            enableCross(imgCrossName, etName);
        }
        // Email is never locked. The icon is made visible by hand here because the email watcher
        // is added only after this setText, so it would not fire for the pre-filled value.
        if (SessionUtil.hasKey(this, "investorEmail")) {
            imgCrossEmail.setVisibility(View.VISIBLE);
            etEmail.setText(SessionUtil.getValueForKey(this, "investorEmail"));
        }
        if (SessionUtil.hasKey(this, "investorDob")) {
            tvDate.setText(SessionUtil.getValueForKey(this, "investorDob"));
        }
        if (SessionUtil.hasKey(this, "mobile")) {
            String mobile = SessionUtil.getValueForKey(this, "mobile");
            etMobile.setText(mobile);
            // A stored mobile is locked only when it is exactly 10 characters. A shorter or longer
            // stored value stays editable, but without a clear icon, since enableCross runs only
            // in the else branch.
            if (mobile.length() == 10) {
                etMobile.setEnabled(false);
            }
        } else {
            enableCross(imgCrossMobile, etMobile);
        }
        if (SessionUtil.hasKey(this, "pan")) {
            etPan.setText(SessionUtil.getValueForKey(this, "pan"));
            // The PAN is locked only when kyc_stat matches SUBMITTED, OK or ACCEPTED, ignoring
            // case. Any other or empty status leaves the stored PAN editable.
            if (!TextUtils.isEmpty(SessionUtil.getValueForKey(this, "kyc_stat")) &&
                    (SessionUtil.getValueForKey(this, "kyc_stat").equalsIgnoreCase(KycStatusEnum.SUBMITTED.name()) ||
                            SessionUtil.getValueForKey(this, "kyc_stat").equalsIgnoreCase(KycStatusEnum.OK.name()) ||
                            SessionUtil.getValueForKey(this, "kyc_stat").equalsIgnoreCase(KycStatusEnum.ACCEPTED.name()))) {
                etPan.setEnabled(false);
            }

        } else {
            enableCross(imgCrossPan, etPan);
        }

        // Mirrors what enableCross sets up, done separately for email so the field keeps a clear
        // icon even when pre-filled from the session.
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etEmail.getText().toString().length() > 0) {
                    imgCrossEmail.setVisibility(View.VISIBLE);
                } else {
                    imgCrossEmail.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        imgCrossEmail.setOnClickListener(view -> {
            etEmail.setText("");
            imgCrossEmail.setVisibility(View.GONE);
        });

        findViewById(R.id.imgBack).setOnClickListener(v -> onBackPressed());
        rlProceed.setOnClickListener(v -> updateProfile());
    }

    /**
     * Shows the clear icon while the field holds any text and hides it when the field is empty;
     * tapping the icon empties the field. Only text changes after this call are observed, so the
     * icon's state for existing text must be set separately.
     */
    private void enableCross(ImageView imgCross, EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editText.getText().toString().length() > 0) {
                    imgCross.setVisibility(View.VISIBLE);
                } else {
                    imgCross.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        imgCross.setOnClickListener(view -> {
            editText.setText("");
            imgCross.setVisibility(View.GONE);
        });
    }

    /**
     * Nothing is sent unless every check in isValidProfileData passes, and the connectivity check
     * comes after validation, so invalid input is reported even when offline.
     */
    private void updateProfile() {
        if (isValidProfileData()) {
            if (NetworkUtil.isConnectedToInternet(this)) {
                Utility.showProgressDialog(this);
                Map<String, Object> params = new HashMap<>();
                // The session login and password are added only when present. Without them, the
                // request goes out with just the profile fields.
                if (SessionUtil.hasKey(this, "username"))
                    params.put("log", SessionUtil.getValueForKey(this, "username"));
                if (SessionUtil.hasKey(this, "password"))
                    params.put("pwd", SessionUtil.getValueForKey(this, "password"));
                params.put("svc", "updateinvestor");
                params.put("invname", name);
                params.put("invemail", email);
                params.put("invdob", dob);
                params.put("invmobile", mobile);
                params.put("invpan", pan);
                RestClient.callService(ProfileActivity.this, params, new GenericCallBackWrapper(ProfileActivity.this, new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        Utility.dismissProgressDialog();
                        if (response.body() != null) {
                            try {
                                JSONObject objResult = new JSONObject(response.body().toString());
                                // Only code 1 counts as success, saving the new values and moving
                                // on to callHomeService. Any other code just closes the progress
                                // dialog and leaves the user on this screen with no message.
                                if (objResult.getInt("code") == 1) {
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "investorName", name);
                                    // The selected-user label is rebuilt from the new name, for
                                    // example "Asha" becomes "Asha (Group Head)".
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "current_selected_user", name + " (Group Head)");
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "investorEmail", email);
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "investorDob", dob);
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "mobile", mobile);
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "pan", pan);
                                    callHomeService();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(ProfileActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onResponseError() {
                        Utility.dismissProgressDialog();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Toast.makeText(ProfileActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        Utility.dismissProgressDialog();

                    }
                }));
            } else {
                Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called only after a successful profile update. It refreshes permission flags, the gateway
     * name, account and count values in the session, then leaves this screen.
     */
    private void callHomeService() {
        Utility.showProgressDialog(this);
        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(ProfileActivity.this, "username"))
            params.put("log", SessionUtil.getValueForKey(ProfileActivity.this, "username"));
        if (SessionUtil.hasKey(ProfileActivity.this, "password"))
            params.put("pwd", SessionUtil.getValueForKey(ProfileActivity.this, "password"));
        params.put("svc", "home");
        params.put("dtyp", "A");
        params.put("dver", "6.1.46");
        params.put("dbn", 9);
        params.put("did", Utility.getFirebaseToken(this));
        RestClient.callService(ProfileActivity.this, params, new GenericCallBackWrapper(ProfileActivity.this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                if (response.body() != null) {
                    try {
                        String strResult = response.body();
                        JSONObject objResult = new JSONObject(strResult);
                        if (objResult.getInt("code") == 1) {
                            // A missing or empty allowswitch is stored as "true"; "TRUE" in any
                            // case is stored as "true"; any other value, such as "no", is stored
                            // as "false". The allowsell block below follows the same rules.
                            if (!objResult.has("allowswitch") || objResult.getString("allowswitch").equalsIgnoreCase("")) {
                                SessionUtil.saveValueForKey(ProfileActivity.this, "allow_switch", "true");
                            } else {
                                if (objResult.getString("allowswitch").equalsIgnoreCase("true"))
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "allow_switch", "true");
                                else
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "allow_switch", "false");
                            }

                            if (!objResult.has("allowsell") || objResult.getString("allowsell").equalsIgnoreCase("")) {
                                SessionUtil.saveValueForKey(ProfileActivity.this, "allow_sell", "true");
                            } else {
                                if (objResult.getString("allowsell").equalsIgnoreCase("true"))
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "allow_sell", "true");
                                else
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "allow_sell", "false");
                            }
                            // A gateway name already in the session wins. The response value is
                            // read only when the session value is empty, and optString stores ""
                            // if the response has no txn_gw_name.
                            String gwName=SessionUtil.getValueForKey(ProfileActivity.this,"GWNAME");
                            if(TextUtils.isEmpty(gwName)){
                                gwName = objResult.optString("txn_gw_name");
                                SessionUtil.saveValueForKey(ProfileActivity.this,"GWNAME",gwName);
                            }
                            // The gateway name decides which list proves an account exists:
                            // inv_iin_list for "NSE" in any case, inv_code_list otherwise.
                            // getString on an array returns its JSON text, so the emptiness test
                            // here catches only an empty string value.
                            if ("NSE".equalsIgnoreCase(gwName)) {
                                if (!objResult.has("inv_iin_list") || objResult.getString("inv_iin_list").equalsIgnoreCase("") || objResult.getJSONArray("inv_iin_list").length() <= 0) {

                                } else {
                                    // The flag is only ever set to "true" here. An empty or
                                    // missing list leaves any earlier value in place.
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "is_account_added", "true");
                                }
                            } else {
                                if (!objResult.has("inv_code_list") || objResult.getString("inv_code_list").equalsIgnoreCase("") || objResult.getJSONArray("inv_code_list").length() <= 0) {

                                } else {
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "is_account_added", "true");
                                }
                            }

                            // goal and cart are read with getString, so if either is missing a
                            // JSONException is thrown. That skips navigation and shows the generic
                            // error instead.
                            SessionUtil.saveValueForKey(ProfileActivity.this, "goalCount", objResult.getString("goal"));
                            SessionUtil.saveValueForKey(ProfileActivity.this, "cartCount", objResult.getString("cart"));
                            if(getIntent().hasExtra("FROM") && "LOGIN_FLOW".equals(getIntent().getStringExtra("FROM"))){
                                Intent intent = new Intent(ProfileActivity.this, PanDetailsActivity.class);
                                intent.putExtra("is_login_flow", true);
                                startActivity(intent);
                            } else {
                                Utility.goToHome(ProfileActivity.this);
                            }
                            // Both branches close this screen, so back navigation does not return
                            // to the profile form.
                            finish();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(ProfileActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
                Utility.dismissProgressDialog();
            }

            @Override
            public void onResponseError() {
                Utility.dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(ProfileActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                Utility.dismissProgressDialog();

            }
        }));
    }

    /**
     * Runs on start only in the login flow, and failures are silent apart from logging. The list
     * goes into the session as secondaryInvestors, holding every family member except the
     * signed-in investor.
     */
    private void getFamilyDetails() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> params = new HashMap<>();
            if (SessionUtil.hasKey(ProfileActivity.this, "username"))
                params.put("log", SessionUtil.getValueForKey(ProfileActivity.this, "username"));
            if (SessionUtil.hasKey(ProfileActivity.this, "password"))
                params.put("pwd", SessionUtil.getValueForKey(ProfileActivity.this, "password"));
            params.put("svc", "family");
            Utility.showProgressDialog(ProfileActivity.this);
            RestClient.callService(ProfileActivity.this, params, new GenericCallBackWrapper(ProfileActivity.this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    if (response.body() != null) {
                        try {
                            JSONObject objResult = new JSONObject(response.body().toString());
                            if (objResult.getInt("code") == 1) {
                                JSONArray jsonArrayInvestor = objResult.getJSONArray("results");
                                JSONArray jsonArrayFamilyMember =  new JSONArray();
                                for (int i = 0; i < jsonArrayInvestor.length(); i++) {
                                    // The stored investorId is parsed as a long for every entry,
                                    // so it must hold a numeric value. For example, with id 12 and
                                    // results for ids 12 and 15, only the entry for 15 is kept.
                                    if (jsonArrayInvestor.getJSONObject(i).getLong("invid") != Long.parseLong(SessionUtil.getValueForKey(ProfileActivity.this, "investorId"))) {
                                        jsonArrayFamilyMember.put(jsonArrayInvestor.getJSONObject(i));
                                    }
                                }
                                SessionUtil.saveValueForKey(ProfileActivity.this, "groupId", objResult.getString("group_id"));
                                SessionUtil.saveValueForKey(ProfileActivity.this, "groupName", objResult.getString("group_name"));
                                // The filtered list is stored as JSON array text, so readers must
                                // parse it back with JSONArray.
                                SessionUtil.saveValueForKey(ProfileActivity.this, "secondaryInvestors", jsonArrayFamilyMember.toString());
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
                }
            }));
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks run in a fixed order and the first failure shows its own toast and returns false.
     * Because of that, only one problem is reported per tap. The fields are always overwritten
     * first, even when validation then fails.
     */
    private boolean isValidProfileData() {
        name = etName.getText().toString();
        email = etEmail.getText().toString();
        dob = ((EditText) findViewById(R.id.dob_field)).getText().toString();
        mobile = etMobile.getText().toString();
        pan = etPan.getText().toString();

        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "Name is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "Email is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(emailPattern);
        Matcher matcher = pattern.matcher(email);
        if (!matcher.matches()) {

            Toast.makeText(this, "Please enter a valid email address.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(dob)) {
            Toast.makeText(this, "Date of Birth is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, "Mobile Number is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // matches() requires the whole input to be exactly ten digits. "9876543210" passes, while
        // "98765 43210" or "+919876543210" fail.
        String strPhone = "\\d{10}";
        Pattern pattPhone = Pattern.compile(strPhone);
        Matcher matcherPhone = pattPhone.matcher(mobile);
        if (!matcherPhone.matches()) {
            Toast.makeText(this, "Please enter a valid 10 digit mobile number.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(pan)) {
            Toast.makeText(this, "PAN Number is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Requires five uppercase letters, four digits and one uppercase letter, ten characters in
        // all. "ABCDE1234F" passes, while "ABCD1234F" fails.
        String strPan = "^[A-Z]{5}[0-9]{4}[A-Z]{1}$";
        Pattern pattPan = Pattern.compile(strPan);
        Matcher matcherPan = pattPan.matcher(pan);
        if (!matcherPan.matches()) {
            Toast.makeText(this, "Please enter a valid PAN Number.", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}
