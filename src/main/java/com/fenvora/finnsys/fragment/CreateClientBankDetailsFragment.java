package com.fenvora.finnsys.fragment;

import androidx.fragment.app.Fragment;

// The third step of client creation, the bank details. None of it is in this code.
public class CreateClientBankDetailsFragment extends Fragment {

    public static CreateClientBankDetailsFragment newInstance() {
        return new CreateClientBankDetailsFragment();
    }
}
