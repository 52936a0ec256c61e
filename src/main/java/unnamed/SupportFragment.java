/*
 * Shows a support form whose send button writes the user's email and message to the Firebase
 * Realtime Database under a per-user support path. onCreateView wires the button to
 * sendSupportMessage. That method checks both fields, then stores either a SupportObject filled in
 * by buildSupportObject with account and device details or, if that fails, a flat
 * underscore-joined string. The sending flag is shared across taps and blocks repeat submissions
 * once one has started. The activity's back button is shown while this view exists and hidden
 * again in onDestroyView.
 */
package unnamed;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DatabaseReference;
import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.Objects.SupportObject;
import com.tordaren.forinstagram.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SupportFragment extends Fragment {
    MainActivity activity;
    View rootView;
    public static final String TAG = SupportFragment.class.getName();
    /**
     * Set to true when a valid message is submitted and not reset anywhere in this class, so taps
     * after a send do nothing.
     */
    private boolean sending = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_support, container, false);
        // The cast requires the host to be MainActivity. The title, back button, database and
        // premium checks used below all come from it.
        activity=(MainActivity) getActivity();

        activity.titleText.setText("Support");

        activity.backButton.setVisibility(View.VISIBLE);

        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Loading");

        EditText messageField = rootView.findViewById(R.id.etxtMessage);
        EditText emailField = rootView.findViewById(R.id.etxtEmail);

        TextView textView = rootView.findViewById(R.id.txtSendSupport);
        textView.setOnClickListener(v -> sendSupportMessage(messageField, emailField, dialog, textView,v));

        return rootView;
    }

    private void sendSupportMessage(EditText messageField, EditText emailField, ProgressDialog dialog, TextView textView, View v) {

        if(!sending) {
            String msg = messageField.getText().toString();
            String email = emailField.getText().toString();
            // TextUtils.isEmpty counts an empty field as missing. A blank email or message only
            // shows the fill-all-fields toast and leaves sending false.
            if (!TextUtils.isEmpty(msg) && !TextUtils.isEmpty(email)) {
                dialog.show();
                sending = true;
                // push() adds a child with a generated unique key under support/<pk>/, so each
                // message gets its own node instead of overwriting the previous one.
                DatabaseReference message = activity.database.getReference("support/" + MainActivity.currentUser.pk + "/").push();

                SupportObject supportObject = buildSupportObject(email, msg);

                // Fall back to a plain string when the structured object could not be built
                if (supportObject == null || supportObject.currentUserId == null) {
                    String messageString;
                    try {
                        messageString = "Email:" + email
                                + "_timestamp:" + System.currentTimeMillis()
                                + "_premium_:" + activity.isPremium()
                                + "_username:" + MainActivity.currentUser.username
                                + "_osversion:" + Build.VERSION.RELEASE
                                + "_appversion:" + String.valueOf(45)
                                + "_Message:" + msg;
                    } catch (Exception e) {
                        messageString = "Email:" + email
                                + "_exception:" + e.toString()
                                + "_Message:" + msg;
                    }
                    message.setValue(messageString);
                } else {
                    message.setValue(supportObject);
                }

                dialog.cancel();
                Toast.makeText(activity.getApplicationContext(), "Message sent successfully", Toast.LENGTH_SHORT).show();

                // Greys the send button after a send. It stays grey because sending stays true.
                textView.setBackground(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.soft_rounded_lightgray_rectangle));
            } else {
                Toast.makeText(activity.getApplicationContext(), "Please fill all the fields", Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Any exception while gathering fields, such as a missing current user, is printed and turns
     * into a null return. sendSupportMessage treats that null as the cue for the string fallback.
     */
    public SupportObject buildSupportObject(String email, String message){
        try {
            SupportObject supportObject = new SupportObject();

            supportObject.email = email;
            supportObject.username=MainActivity.currentUser.username;
            supportObject.currentUserId=MainActivity.currentUser.pk;
            supportObject.messageTimestampMs=System.currentTimeMillis();
            Long lastLogin=MainActivity.getLastLoginDate(MainActivity.currentUser.pk);
            // A stored last login of 0 is replaced by the fallback value tagged ":ambiguous".
            // Otherwise the millisecond value is kept as its decimal string, e.g. 12345 becomes
            // "12345". A null Long would throw when unboxed and end in the null return.
            supportObject.lastLoginDateMs=(lastLogin==0)?MainActivity.getLastLoginFallback()+":ambiguous":String.valueOf(lastLogin);
            supportObject.isPremium=activity.isPremium();
            supportObject.everPurchased=activity.hasEverPurchased();
            supportObject.enrolledInSurvey=activity.enrolledInSurvey;
            supportObject.androidVersion=Build.VERSION.RELEASE;
            supportObject.appVersion="2.0.6";

            LinkedHashMap loggedInUsers=activity.getLoggedAccounts();
            // Only the account ids, the map's keys, are copied, in the map's insertion order.
            supportObject.loggedInUserIdList=new ArrayList<>(loggedInUsers.keySet());
            supportObject.errorStorage=MainActivity.getErrorStorage();

            supportObject.message=message;
            return supportObject;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the back-button visibility set in onCreateView, so other screens start with it
        // hidden.
        activity.backButton.setVisibility(View.GONE);
    }
}
