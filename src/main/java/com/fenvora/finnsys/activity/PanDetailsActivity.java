package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

// The login flow's next screen, after the profile. None of it is in this code.
public class PanDetailsActivity extends AppCompatActivity {
}
