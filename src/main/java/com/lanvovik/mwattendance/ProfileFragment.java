/*
 * Shows the profile cached in mw_profile_prefs and handles logout after a confirmation dialog.
 * Logout signs out through AuthManager, clears the cached profile, and restarts at LoginActivity
 * in a fresh task.
 */
package com.lanvovik.mwattendance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

public class ProfileFragment extends Fragment {

    private AuthManager authManager;
    private TextView tvName;
    private TextView tvRole;
    private TextView tvEmail;
    private TextView tvPhone;
    private TextView tvBranch;
    private TextView tvRoleValue;
    private Button btnLogout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // Built with the host activity, so this view must be created while attached.
        authManager = new AuthManager(requireActivity());

        tvName = view.findViewById(R.id.tvProfileName);
        tvRole = view.findViewById(R.id.tvProfileRole);
        tvEmail = view.findViewById(R.id.tvProfileEmail);
        tvPhone = view.findViewById(R.id.tvProfilePhone);
        tvBranch = view.findViewById(R.id.tvProfileBranch);
        tvRoleValue = view.findViewById(R.id.tvProfileRoleValue);
        btnLogout = view.findViewById(R.id.btnLogout);

        loadProfile();

        btnLogout.setOnClickListener(v -> {
            new AlertDialog.Builder(requireActivity())
                    .setTitle("Logout")
                    .setMessage("Are you sure you want to logout?")
                    .setPositiveButton("Yes", (dialog, which) -> {
                        // Signs out first, then clears the cached profile, so later readers of
                        // mw_profile_prefs get the empty defaults.
                        authManager.logout();
                        requireActivity()
                            .getSharedPreferences("mw_profile_prefs", Context.MODE_PRIVATE)
                            .edit()
                            .clear()
                            .apply();
                        
                        Intent intent = new Intent(requireActivity(), LoginActivity.class);
                        // Clearing the task means Back cannot return to the signed-in screens.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        requireActivity().finish();
                    })
                    .setNegativeButton("No", null)
                    .show();
        });

        return view;
    }

    /**
     * Read once per view creation, so profile changes saved later show only when the view is
     * created again.
     */
    private void loadProfile() {
        SharedPreferences prefs = requireActivity().getSharedPreferences("mw_profile_prefs", Context.MODE_PRIVATE);
        
        String name = prefs.getString("full_name", "");
        String email = prefs.getString("email", "");
        String phone = prefs.getString("phone", "");
        String role = prefs.getString("role", "");
        String branch = prefs.getString("branch", "");

        // The "User" fallback also covers fields that saveProfileAndGoHome stored as "".
        tvName.setText(name.isEmpty() ? "User" : name);
        // Example: role "Manager" with branch "Nakuru" shows "Manager · Nakuru". An empty branch
        // shows the role alone, and both empty give blank text.
        tvRole.setText(role + (branch.isEmpty() ? "" : " · " + branch));
        tvEmail.setText(email.isEmpty() ? "Not set" : email);
        tvPhone.setText(phone.isEmpty() ? "Not set" : phone);
        tvBranch.setText(branch.isEmpty() ? "Not set" : branch);
        tvRoleValue.setText(role.isEmpty() ? "Not set" : role);
    }
}
