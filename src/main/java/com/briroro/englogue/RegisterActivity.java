/*
 * Collects a registration form, checks its fields in a fixed order and, if all pass, sends six
 * values to the server through HttpHandler.register. registerClicked first looks up the checked
 * semester button, because both the validation and getSemesterNumber read that field. The array
 * holds, in order, the reg no, the name, the password passed through Utils MD5, the course, a
 * semester character and a campus key from getCampus.
 */
package com.briroro.englogue;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

public class RegisterActivity extends AppCompatActivity {

    private EditText name, regno, password, confirmPassword;
    private Spinner classSelect;
    private RadioGroup radioGroup;
    /**
     * Set on each register click from the group's checked id. It is null when no button is
     * checked, because the group then reports -1.
     */
    private RadioButton semesterRadioBtn;
    private Spinner campusSelect;
    private ProgressBar registerProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        name = findViewById(R.id.editTextUserName);
        regno = findViewById(R.id.editTextRegno);
        password = findViewById(R.id.editTextPassword);
        confirmPassword = findViewById(R.id.editTextConfirmPass);
        classSelect = findViewById(R.id.spinnerCourseSelect);
        radioGroup = findViewById(R.id.radioGroupSemPick);
        registerProgress = findViewById(R.id.registerProgress);
        campusSelect = findViewById(R.id.spinnerCampusSelect);
    }

    public void registerClicked(View view) {
        // Must run before registerationValidation, whose last check tests this field for null.
        semesterRadioBtn = findViewById(radioGroup.getCheckedRadioButtonId());
        Log.i("RRR", String.valueOf(radioGroup.getCheckedRadioButtonId()));
        if(registerationValidation()) {
            registerProgress.setVisibility(View.VISIBLE);
            String[] creds = new String[6];
            creds[0] = regno.getText().toString();
            creds[1] = name.getText().toString();
            creds[2] = Utils.getInstance().MD5(password.getText().toString());
            creds[3] = classSelect.getSelectedItem().toString();
            creds[4] = getSemesterNumber();
            creds[5] = getCampus();
            // Only the progress bar is changed here. Any exception from the request is logged, and
            // the progress bar stays visible.
            try{
                HttpHandler.getInstance().register(this, creds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The checks run in order and stop at the first failure, so the user sees one error at a time.
     * A password mismatch marks both password fields.
     */
    private boolean registerationValidation() {
        if (!Utils.getInstance().validateName(this, name.getText().toString())) {
            name.setError("Enter your name");
            return false;
        } else if (!Utils.getInstance().validateRegno(this, regno.getText().toString(), campusSelect.getSelectedItem().toString())) {
            regno.setError("Enter your Reg no");
            return false;
        } else if (TextUtils.isEmpty(password.getText().toString())){
            password.setError("Enter your password");
            return false;
        } else if (TextUtils.isEmpty(confirmPassword.getText().toString())){
            confirmPassword.setError("Re-enter your password");
            return false;
        } else  if (!TextUtils.equals(password.getText().toString(), confirmPassword.getText().toString())){
            password.setError("passwords dont match");
            confirmPassword.setError("passwords dont match");
            return false;
        } else if (TextUtils.equals(classSelect.getSelectedItem().toString(), "Select your course")){
            Toast.makeText(this, "Select your course", Toast.LENGTH_LONG).show();
            return false;
        } else if (TextUtils.equals(campusSelect.getSelectedItem().toString(), "Select your campus")){
            Toast.makeText(this, "Select your campus", Toast.LENGTH_LONG).show();
            return false;
        } else if (semesterRadioBtn == null){
            Toast.makeText(this, "Select your semester", Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    private String getSemesterNumber(){
        if(semesterRadioBtn.isChecked()) {
            // Takes the fifth character of the button's label. The label must therefore be at
            // least five characters long.
            char s = semesterRadioBtn.getText().toString().charAt(4);
            Log.i("NT", String.valueOf(s));
            return String.valueOf(s);
        } else {
            Toast.makeText(this, "Please select your Semester", Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * Maps three exact campus labels to short keys. Any other label falls through to "Ghaziabad",
     * which is why validation must reject the campus placeholder first.
     */
    private String getCampus(){
        if(campusSelect.getSelectedItem().toString().equals("Main Campus - Bangalore")){
            return "Main";
        } else if (campusSelect.getSelectedItem().toString().equals("Bannerghatta Campus")) {
            return "Bannerghatta";
        } else if (campusSelect.getSelectedItem().toString().equals("Lavasa Campus")) {
            return "Lavasa";
        } else return "Ghaziabad";
    }


}
