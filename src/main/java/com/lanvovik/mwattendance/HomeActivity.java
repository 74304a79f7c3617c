package com.lanvovik.mwattendance;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The signed-in screen: the bottom bar swaps the five screens in fragmentContainer, Check-in
 * first.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        BottomNavigationView bottomNav = findViewById(R.id.bottomNav);
        bottomNav.setOnItemSelectedListener(item -> {
            show(screenFor(item.getItemId()));
            return true;
        });
        // A recreated activity keeps the fragment the manager restored.
        if (savedInstanceState == null) show(new CheckInFragment());
    }

    private Fragment screenFor(int itemId) {
        // R ids are not constants, so no switch.
        if (itemId == R.id.nav_history) return new HistoryFragment();
        if (itemId == R.id.nav_leave) return new LeaveFragment();
        if (itemId == R.id.nav_loans) return new LoansFragment();
        if (itemId == R.id.nav_summary) return new SummaryFragment();
        return new CheckInFragment();
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit();
    }
}
