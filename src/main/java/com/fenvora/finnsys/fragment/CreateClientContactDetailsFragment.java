/*
 * Collects a new client's address, mobile, email and, for some tax statuses, an overseas address,
 * as the second step of client creation. On view creation, init wires the click handlers, fills
 * fields from the session and from a "userInfo" JSON argument, and loads a state list. That list
 * comes from the NSE master call or the BSE state call, chosen by the session's gateway name. Each
 * XML response is pull-parsed into parallel code and name lists, and its service return code
 * decides whether the form is shown or the activity is finished. Proceed runs isValidData, which
 * copies every field into members and checks them; the values are then bundled with the incoming
 * arguments and handed to the bank details fragment.
 */
package com.fenvora.finnsys.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.kofigyan.stateprogressbar.StateProgressBar;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Hosted by CreateClientActivity, whose step indicator it sets to step two whenever it becomes
 * visible or resumes.
 */
public class CreateClientContactDetailsFragment extends Fragment implements IFragmentBackPressedListener, IFragmentVisibleListener {

    /**
     * Parallel to stateList: index i of this list is the code for the state name at index i there,
     * and showStateDialog relies on that pairing.
     */
    private List<String> stateCodeList;
    private List<String> stateList;
    /**
     * cityList and pincodeList are parallel lists filled together by readCityResponse, so one
     * index gives a city and its pin code.
     */
    private List<String> cityList;
    private List<String> pincodeList;
    /**
     * Rebuilt every time showRelationDialog opens, so the click listeners in init always read
     * labels from the dialog that was just shown.
     */
    private ArrayAdapter<String> relationAdapter;
    /**
     * Service return code of the latest state master response; both the NSE and BSE callbacks show
     * the form only when it equals "0".
     */
    private String code;
    private String cityApiCode;
    /**
     * Filled from the inputs by isValidData just before Proceed bundles them, except stateCode,
     * mobileRelation and emailRelation, which only the selection dialogs set.
     */
    private String address1, address2 = "", city, pinCode, stateCode, mobile, mobileRelation, email, emailRelation,
            nriAddress1 = "", nriAddress2 = "", nriCity = "", nriState = "", nriPincode = "", nriCountry = "";
    /**
     * Set to true in init for the listed tax statuses; it makes isValidData check the overseas
     * fields and is passed on to the next step.
     */
    private boolean nriDetailsRequired = false;
    /**
     * Session value "GWNAME": "NSE", in any case, selects the NSE master call and the NSE city and
     * pin fields; any other value, null included, selects the BSE path.
     */
    private String gwName;
    private JSONObject jsonObject;

    /**
     * Takes no arguments; the caller must set arguments, because init reads "taxStatus" from them
     * and Proceed copies all of them forward.
     */
    public static CreateClientContactDetailsFragment newInstance() {
        return new CreateClientContactDetailsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Either flag picks the common layout, otherwise the custom one; both must define every
        // view id this class looks up.
        if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            return inflater.inflate(R.layout.fragment_create_client_contact_details, container, false);
        else
            return inflater.inflate(R.layout.custom_fragment_create_client_contact_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists, because init looks up every view through getView().
        init();
    }

    private void init() {
        // Read once here and used again in isValidData, so the fields that are filled and the
        // fields that are read always match.
        gwName = SessionUtil.getValueForKey(getActivity(), "GWNAME");

        stateCodeList = new ArrayList<>();
        stateList = new ArrayList<>();

        // The dialog lists whatever stateList holds at the moment, so it is empty until the master
        // response has been parsed.
        getView().findViewById(R.id.state).setOnClickListener(view -> showStateDialog());
        getView().findViewById(R.id.mobile_relation).setOnClickListener(view ->
                showRelationDialog("Select Mobile No. Belongs To", (dialogInterface, i) -> {

            // The tapped position is turned into a relation code by getRelation, while the visible
            // label comes from the adapter the dialog was built with.
            mobileRelation = getRelation(i);
            ((TextView) getView().findViewById(R.id.mobile_relation)).setText(relationAdapter.getItem(i));
            dialogInterface.dismiss();
        }));
        getView().findViewById(R.id.email_relation).setOnClickListener(view ->
                showRelationDialog("Select Email Belongs To", (dialogInterface, i) -> {

            // Same handling as the mobile relation, but the code goes into emailRelation.
            emailRelation = getRelation(i);
            ((TextView) getView().findViewById(R.id.email_relation)).setText(relationAdapter.getItem(i));
            dialogInterface.dismiss();
        }));

        getView().findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidData()) {

                    Bundle args = new Bundle();
                    // Copies the earlier steps' arguments, such as taxStatus and userInfo, so the
                    // next fragment gets everything gathered so far; the keys put below overwrite
                    // any of the same name.
                    args.putAll(getArguments());
                    args.putString("address1", address1);
                    args.putString("address2", address2);
                    args.putString("city", city);
                    // "state" carries the code chosen in the dialog, and "state_text" carries the
                    // name shown on screen.
                    args.putString("state", stateCode);
                    args.putString("state_text", ((TextView) getView().findViewById(R.id.state)).getText().toString());
                    args.putString("pin", pinCode);
                    args.putString("mobile", mobile);
                    args.putString("mobileRelation", mobileRelation);
                    args.putString("email", email);
                    args.putString("emailRelation", emailRelation);
                    args.putString("nriAddress1", nriAddress1);
                    args.putString("nriAddress2", nriAddress2);
                    args.putString("nriCity", nriCity);
                    args.putString("nriState", nriState);
                    args.putString("nriPin", nriPincode);
                    args.putString("nriCountry", nriCountry);
                    args.putBoolean("nriDetailsRequired", nriDetailsRequired);

                    // The bank details fragment is added on top rather than replacing this one,
                    // and it is pushed to the back stack so Back returns to this form with its
                    // inputs kept.
                    CreateClientBankDetailsFragment fragment = CreateClientBankDetailsFragment.newInstance();
                    fragment.setArguments(args);
                    getActivity().getSupportFragmentManager().beginTransaction().
                            add(R.id.fragment_container, fragment).
                            addToBackStack(CreateClientBankDetailsFragment.class.getName())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                }
            }
        });

        ((TextView) getView().findViewById(R.id.email)).setText(SessionUtil.getValueForKey(getActivity(), "investorEmail"));

        // Tax statuses that need the NRI address section
        String taxStatus = getArguments().getString("taxStatus");
        // The comparisons ignore case, and a null taxStatus matches none of them, which leaves the
        // section hidden and nriDetailsRequired false.
        if("21".equalsIgnoreCase(taxStatus) || "24".equalsIgnoreCase(taxStatus) || "23".equalsIgnoreCase(taxStatus) || "35".equalsIgnoreCase(taxStatus) ||
                "36".equalsIgnoreCase(taxStatus) || "26".equalsIgnoreCase(taxStatus) || "28".equalsIgnoreCase(taxStatus) || "11".equalsIgnoreCase(taxStatus) ||
                "27".equalsIgnoreCase(taxStatus) || "62".equalsIgnoreCase(taxStatus) || "61".equalsIgnoreCase(taxStatus) || "22".equalsIgnoreCase(taxStatus) ||
                "70".equalsIgnoreCase(taxStatus) || "43".equalsIgnoreCase(taxStatus) || "45".equalsIgnoreCase(taxStatus) || "41".equalsIgnoreCase(taxStatus) ||
                "42".equalsIgnoreCase(taxStatus) || "46".equalsIgnoreCase(taxStatus) || "44".equalsIgnoreCase(taxStatus)) {

            getView().findViewById(R.id.nri_section).setVisibility(View.VISIBLE);
            nriDetailsRequired = true;
        }

        // Only one master source is loaded, and it also decides which section (nse_section or
        // bse_section_1/2) becomes visible.
        if("NSE".equalsIgnoreCase(gwName)) {
            fetchNSEMasters();
        } else {
            fetchStateMaster();
        }

        // Prefilling is skipped when the argument is absent or empty, leaving the session email as
        // the only preset value.
        if(getArguments() != null && getArguments().containsKey("userInfo") && !TextUtils.isEmpty(getArguments().getString("userInfo"))) {

            try {
                jsonObject = new JSONObject(getArguments().getString("userInfo"));
                // Joins add1 and add2 with a comma into one line, for example add1 "12 Main St"
                // and add2 "Block B" give "12 Main St, Block B"; if add1 is empty the result
                // starts with ", ".
                String address = "";
                if(!TextUtils.isEmpty(jsonObject.optString("add1"))) {
                    address = address + jsonObject.optString("add1");
                }
                if(!TextUtils.isEmpty(jsonObject.optString("add2"))) {
                    address = address +", "+jsonObject.optString("add2");
                }

                ((EditText) getView().findViewById(R.id.address_1)).setText(address);
                // add3 goes into the second address line unchanged.
                if(!TextUtils.isEmpty(jsonObject.optString("add3"))) {
                    ((EditText) getView().findViewById(R.id.address_2)).setText(jsonObject.optString("add3"));
                }
                // A prefilled mobile is locked by making the field neither clickable nor
                // focusable, so the user cannot change it.
                if(!TextUtils.isEmpty(jsonObject.optString("mobile"))) {
                    ((EditText) getView().findViewById(R.id.mobile)).setText(jsonObject.optString("mobile"));
                    getView().findViewById(R.id.mobile).setClickable(false);
                    getView().findViewById(R.id.mobile).setFocusable(false);
                    getView().findViewById(R.id.mobile).setFocusableInTouchMode(false);
                }
                // A non-empty userInfo email replaces the session email set a few lines above.
                if(!TextUtils.isEmpty(jsonObject.optString("email"))) {
                    ((EditText) getView().findViewById(R.id.email)).setText(jsonObject.optString("email"));
                }
                // City and pin go to the same gateway-specific view ids that isValidData later
                // reads.
                if(!TextUtils.isEmpty(jsonObject.optString("city"))) {
                    if(!"NSE".equalsIgnoreCase(gwName))
                        ((EditText) getView().findViewById(R.id.city)).setText(jsonObject.optString("city"));
                    else
                        ((EditText) getView().findViewById(R.id.city_nse)).setText(jsonObject.optString("city"));
                }
                if(!TextUtils.isEmpty(jsonObject.optString("pincode"))) {
                    if(!"NSE".equalsIgnoreCase(gwName))
                        ((EditText) getView().findViewById(R.id.pin_code)).setText(jsonObject.optString("pincode"));
                    else
                        ((EditText) getView().findViewById(R.id.pin_code_nse)).setText(jsonObject.optString("pincode"));
                }
            } catch (Exception e) {
                // A malformed userInfo is only logged; any fields filled before the failure keep
                // their values.
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the NSE master service for the state list, passing the session credentials and the
     * server root, then shows the NSE form on success.
     */
    private void fetchNSEMasters() {
        if(NetworkUtil.isConnectedToInternet(getActivity())) {
            // Removes "/finnsys/app/" from the configured base URL to get the server root, then
            // URL-encodes it; if encoding fails the unencoded root is sent.
            String baseUrl = URLConstants.getBaseUrl(getActivity()).replace("/finnsys/app/", "");
            try {
                baseUrl = URLEncoder.encode(baseUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Map<String, Object> params = new HashMap<>();
            params.put("userName", SessionUtil.getValueForKey(getActivity(), "username"));
            params.put("password", SessionUtil.getValueForKey(getActivity(), "password"));
            params.put("baseUrl", baseUrl);
            // "STATE" selects which master list the service returns.
            params.put("apiName", "STATE");
            // The progress dialog is dismissed first in both the success and the error callback.
            Utility.showProgressDialog(getActivity());

            // The request runs on the IO scheduler and the callbacks on the main thread, which
            // lets them touch views.
            RestClient.fetchNseMaster(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                Utility.dismissProgressDialog();

                // Fills the state lists and sets the code field as a side effect; the returned map
                // is not used.
                parseState(((String) o));
                // A response without service_return_code leaves code null and takes the error
                // branch.
                if(code != null && "0".equals(code)) {
                    getView().findViewById(R.id.page_container).setVisibility(View.VISIBLE);

                    getView().findViewById(R.id.nse_section).setVisibility(View.VISIBLE);

                    getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);

                } else {

                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    // Finishing the activity ends the whole client creation flow, not just this
                    // step.
                    getActivity().finish();
                }
            }

        }, new Consumer<Throwable>() {

            @Override
            public void accept(Throwable throwable) throws Exception {
                Utility.dismissProgressDialog();
                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        });
        } else {
            // With no connection, the activity is closed at once.
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Namespace handling is turned off and nextTag moves to the root element; parse or read errors
     * are logged and null is returned, leaving whatever entries were already added in the lists.
     */
    private Map<String, Object> parseState(String response) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(response));
            parser.nextTag();
            return readStateResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The root must be DataSet, otherwise require throws and parseState logs the error. The loop
     * walks every event; text and end-document events have no name, so they match neither branch.
     */
    private Map<String, Object> readStateResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Object> response = new HashMap<>();
        parser.require(XmlPullParser.START_TAG, null, "DataSet");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();

            // Moves to the text child, reads it as the return code, then moves to the closing tag.
            if("service_return_code".equals(name)) {
                parser.next();
                code = parser.getText();
                parser.next();
            } else if("state_master".equalsIgnoreCase(name)) {

                // The name "state_master" matches both the opening and the closing tag, so only an
                // opening tag starts a record.
                if(parser.getEventType() == parser.START_TAG) {
                    String state = "";
                    // This local shadows the code field: it holds a state code, while the field
                    // keeps the return code.
                    String code = "";

                    // Runs until the closing state_master tag; child closing tags do not stop it
                    // because their names differ, and getText consumes each child's text and
                    // closing tag.
                    while ((parser.next() != parser.END_TAG) || (! "state_master".equalsIgnoreCase(parser.getName()))) {
                        name = parser.getName();
                        if("state_code".equalsIgnoreCase(name)) {
                            code = getText(parser);
                        } else if("state_name".equalsIgnoreCase(name)) {
                            state = getText(parser);
                        }
                    }

                    // Code and name are appended in the same step, so both lists stay
                    // index-aligned.
                    if(state != null && code != null) {
                        stateCodeList.add(code);
                        stateList.add(state);
                    }
                }
            }
        }
        return response;
    }

    /**
     * Same parse setup as parseState, but it fills the city lists and keeps no return value.
     */
    private void parseCity(String response) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(response));
            parser.nextTag();
            readCityResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors readStateResponse for city_master records, with its return code kept separately in
     * cityApiCode.
     */
    private void readCityResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "DataSet");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();

            if("service_return_code".equals(name)) {
                parser.next();
                cityApiCode = parser.getText();
                parser.next();
            } else if("city_master".equalsIgnoreCase(name)) {

                if(parser.getEventType() == parser.START_TAG) {
                    // Both start null, so a record missing either child is skipped rather than
                    // added with blanks.
                    String city = null;
                    String pinCode = null;

                    while ((parser.next() != parser.END_TAG) || (! "city_master".equalsIgnoreCase(parser.getName()))) {
                        name = parser.getName();
                        if("city".equalsIgnoreCase(name)) {
                            city = getText(parser);
                        } else if("pincode".equalsIgnoreCase(name)) {
                            pinCode = getText(parser);
                        }
                    }

                    if(city != null && pinCode != null) {
                        cityList.add(city);
                        pincodeList.add(pinCode);
                    }
                }
            }
        }
    }

    /**
     * Expects the parser on an element's opening tag with one text child: it steps to the text,
     * reads it, then steps to the closing tag so the caller's loop continues after the element.
     */
    private String getText(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.next();
        String result = parser.getText();
        parser.next();
        return  result;
    }

    /**
     * A fresh adapter is filled from the current stateList each time; the tapped position indexes
     * stateCodeList, so the two lists must have the same order.
     */
    private void showStateDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        builder.setTitle("Select State");
        arrayAdapter.addAll(stateList);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only this dialog sets stateCode, so isValidData rejects the form until a state
                // has been chosen here.
                stateCode = stateCodeList.get(which);
                ((TextView) getView().findViewById(R.id.state)).setText(arrayAdapter.getItem(which));
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The nine labels must stay in the same order as the cases in getRelation, because selection
     * is passed on by position.
     */
    private void showRelationDialog(String title, DialogInterface.OnClickListener listener) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        relationAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        builder.setTitle(title);
        relationAdapter.add("Self");
        relationAdapter.add("Spouse");
        relationAdapter.add("Dependent Child");
        relationAdapter.add("Dependent Sibling");
        relationAdapter.add("Dependent Parent");
        relationAdapter.add("Guardian");
        relationAdapter.add("PMS");
        relationAdapter.add("Custodian");
        relationAdapter.add("POA");

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.setAdapter(relationAdapter, listener);
        builder.show();
    }

    /**
     * Shows the distinct pin codes of the current city. For example, cities [Pune, pune, Agra]
     * with pins [411001, 411001, 282001] and city "PUNE" give [411001], because the city match
     * ignores case and repeated pins are dropped.
     */
    private void showPincodeDialog() {

        // city is a member filled by isValidData, so it stays null until Proceed has been pressed
        // once.
        if(city != null) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
            builder.setTitle("Select Pin Code");
            List<String> list = new ArrayList<>();
            for(int i=0; i<cityList.size(); i++) {
                if(city.equalsIgnoreCase(cityList.get(i)) && !list.contains(pincodeList.get(i))) {
                    list.add(pincodeList.get(i));
                }
            }
            arrayAdapter.addAll(list);

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen pin is written both to the member and to the NSE pin field that
                    // isValidData reads.
                    pinCode = arrayAdapter.getItem(which);
                    ((TextView) getView().findViewById(R.id.pin_code_nse)).setText(arrayAdapter.getItem(which));
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {

            Toast.makeText(getActivity(), "Please select a city first.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the state list from the BSE master endpoint "bse.state.asp" and shows the BSE form
     * sections when the return code is "0".
     */
    private void fetchStateMaster() {

        if(NetworkUtil.isConnectedToInternet(getActivity())) {

            Utility.showProgressDialog(getActivity());
            RestClient.getBseMaster("bse.state.asp")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            Utility.dismissProgressDialog();
                            // Only a non-null response is parsed and acted on.
                            if(o != null) {
                                parseBseStateMaster(((String) o));
                                // equalsIgnoreCase on a null code returns false, so a response
                                // without a return code finishes the activity.
                                if("0".equalsIgnoreCase(code)) {
                                    getView().findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                                    getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
                                    getView().findViewById(R.id.bse_section_1).setVisibility(View.VISIBLE);
                                    getView().findViewById(R.id.bse_section_2).setVisibility(View.VISIBLE);
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                    getActivity().finish();
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Utility.dismissProgressDialog();
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            getActivity().finish();
                        }
                    });
        } else {
             // Unlike the NSE path, this branch only shows the message and does not finish the
             // activity.
             Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same parse setup as the other readers, with errors only logged.
     */
    private void parseBseStateMaster(String response) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(response));
            parser.nextTag();
            readBseStateMaster(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * There is no root check here: each STATE_CODE or STATE_NAME element, matched
     * case-sensitively, appends its text to its own list. The lists stay aligned only if the
     * response gives codes and names in equal number and matching order.
     */
    private void readBseStateMaster(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();

            // The return code is read the same way as in readStateResponse and is stored in the
            // same code field.
            if("service_return_code".equals(name)) {
                parser.next();
                code = parser.getText();
                parser.next();
            } else if("STATE_CODE".equals(name)) {

                parser.next();
                stateCodeList.add(parser.getText());
                parser.next();
            } else if("STATE_NAME".equals(name)) {

                parser.next();
                stateList.add(parser.getText());
                parser.next();
            }
        }
    }

    /**
     * Every field is copied into its member first, so Proceed can bundle those members. The checks
     * then run in a fixed order and stop at the first empty value, showing a message that names
     * it.
     */
    private boolean isValidData() {
        address1 = ((EditText) getView().findViewById(R.id.address_1)).getText().toString();
        address2 = ((EditText) getView().findViewById(R.id.address_2)).getText().toString();
        // Only "NSE" reads the NSE field pair. Every other gateway loaded the BSE state list and
        // reads the plain city and pin fields.
        if(!"NSE".equalsIgnoreCase(gwName)) {
            city = ((EditText) getView().findViewById(R.id.city)).getText().toString();
            pinCode = ((EditText) getView().findViewById(R.id.pin_code)).getText().toString();
        } else {
            city = ((EditText) getView().findViewById(R.id.city_nse)).getText().toString();
            pinCode = ((EditText) getView().findViewById(R.id.pin_code_nse)).getText().toString();
        }
        mobile = ((EditText) getView().findViewById(R.id.mobile)).getText().toString();
        email = ((EditText) getView().findViewById(R.id.email)).getText().toString();
        nriAddress1 = ((EditText) getView().findViewById(R.id.nri_address_1)).getText().toString();
        nriAddress2 = ((EditText) getView().findViewById(R.id.nri_address_2)).getText().toString();
        nriCity = ((EditText) getView().findViewById(R.id.nri_city)).getText().toString();
        nriState = ((EditText) getView().findViewById(R.id.nri_state)).getText().toString();
        nriCountry = ((EditText) getView().findViewById(R.id.nri_country)).getText().toString();
        nriPincode = ((EditText) getView().findViewById(R.id.nri_pin_code)).getText().toString();

        if(TextUtils.isEmpty(address1)) {
            Toast.makeText(getActivity(), "Address Line 1 is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if(TextUtils.isEmpty(stateCode)) {
            Toast.makeText(getActivity(), "State is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if(TextUtils.isEmpty(pinCode)) {
            Toast.makeText(getActivity(), "Pin code is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if(TextUtils.isEmpty(mobile)) {
            Toast.makeText(getActivity(), "Mobile number is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if(TextUtils.isEmpty(mobileRelation)) {
            Toast.makeText(getActivity(), "Please select the owner of the entered Mobile Number.", Toast.LENGTH_SHORT).show();
            return false;
        } else if(TextUtils.isEmpty(email)) {
            Toast.makeText(getActivity(), "Email is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if(TextUtils.isEmpty(emailRelation)) {
            Toast.makeText(getActivity(), "Please select the owner of the entered Email.", Toast.LENGTH_SHORT).show();
            return false;
        } else if(nriDetailsRequired) {

            if(TextUtils.isEmpty(nriAddress1)) {
                Toast.makeText(getActivity(), "NRI Address Line 1 is required.", Toast.LENGTH_SHORT).show();
                return false;
            } else if(TextUtils.isEmpty(nriCity)) {
                Toast.makeText(getActivity(), "NRI City is required.", Toast.LENGTH_SHORT).show();
                return false;
            } else if(TextUtils.isEmpty(nriState)) {
                Toast.makeText(getActivity(), "NRI State is required.", Toast.LENGTH_SHORT).show();
                return false;
            } else if(TextUtils.isEmpty(nriPincode)) {
                Toast.makeText(getActivity(), "NRI Pin Code is required.", Toast.LENGTH_SHORT).show();
                return false;
            } else if(TextUtils.isEmpty(nriCountry)) {
                Toast.makeText(getActivity(), "NRI Country is required.", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * The cast requires the host to be CreateClientActivity; the step bar is set to step two and
     * the state view is shown.
     */
    @Override
    public void onFragmentVisible() {
        ((CreateClientActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.TWO);
        ((CreateClientActivity) getActivity()).showHideState(true);
    }

    @Override
    public void onResume() {
        ((CreateClientActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.TWO);
        ((CreateClientActivity) getActivity()).showHideState(true);
        // Repeats the step update so it is correct again when the user returns to this fragment.
        super.onResume();
    }

    @Override
    public boolean backPressed() {
        // Always returns false; this fragment does nothing of its own on Back.
        return false;
    }

    // Maps the position in the relation list to its code
    private String getRelation(int which) {
        // Any position outside 0 to 8 returns an empty string, which isValidData treats as no
        // relation chosen; position 3, "Dependent Sibling", returns "DS".
        String relation = "";
        switch (which) {
            case 0:
                relation = "SE";
                break;

            case 1:
                relation = "SP";
                break;

            case 2:
                relation = "DC";
                break;

            case 3:
                relation = "DS";
                break;

            case 4:
                relation = "DP";
                break;

            case 5:
                relation = "GD";
                break;

            case 6:
                relation = "PM";
                break;

            case 7:
                relation = "CD";
                break;

            case 8:
                relation = "PO";
                break;
        }
        return relation;
    }
}
