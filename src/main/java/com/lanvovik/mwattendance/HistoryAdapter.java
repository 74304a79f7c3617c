/*
 * Turns a list of SessionLog records into rows of the item_session_log layout for a RecyclerView.
 * onCreateViewHolder inflates a row, and ViewHolder looks up its seven text views once.
 * onBindViewHolder then fills them from the record at the given position, picks a status chip
 * style, and shows a fine line only when a fine is owed.
 */
package com.lanvovik.mwattendance;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    /**
     * Kept as passed, not copied, so a caller that changes this list must notify the adapter
     * before the rows update.
     */
    private final List<SessionLog> items;

    public HistoryAdapter(List<SessionLog> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_session_log, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder h, int pos) {
        SessionLog s = items.get(pos);
        h.tvWeekday.setText(s.getFormattedWeekday());
        h.tvDate.setText(s.getFormattedDate());
        h.tvLogin.setText(s.getFormattedLoginTime());
        h.tvLogout.setText(s.getFormattedLogoutTime());
        h.tvDuration.setText(s.getFormattedDuration());

        // Status chip
        int bgRes, textColorRes;
        String label;
        // The checks run in order and the first match wins. An active session shows "Active" even
        // if it is late, and a session that is both late and early out shows "Late"; only when
        // none apply is it "On time".
        if (s.isActive()) {
            bgRes = R.drawable.bg_chip_blue;
            textColorRes = R.color.accent_blue;
            label = "Active";
        } else if (s.isLate()) {
            bgRes = R.drawable.bg_chip_yellow;
            textColorRes = R.color.accent_yellow;
            label = "Late";
        } else if (s.isEarlyOut()) {
            bgRes = R.drawable.bg_chip_gray;
            textColorRes = R.color.text_secondary;
            label = "Early out";
        } else {
            bgRes = R.drawable.bg_chip_green;
            textColorRes = R.color.accent_green;
            label = "On time";
        }
        h.tvStatus.setText(label);
        h.tvStatus.setBackgroundResource(bgRes);
        // The colour resource is resolved through the row's own context, since the adapter keeps
        // no context.
        h.tvStatus.setTextColor(ContextCompat.getColor(h.itemView.getContext(), textColorRes));

        // Fine
        int fine = s.getFine();
        // Rows are recycled, so the else branch is needed to hide a fine line left visible by an
        // earlier fined record; GONE also frees its space. A fine of 200 reads "Late fine · KES
        // 200".
        if (fine > 0) {
            h.tvFine.setVisibility(View.VISIBLE);
            h.tvFine.setText("Late fine · KES " + fine);
        } else {
            h.tvFine.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvWeekday, tvDate, tvStatus, tvLogin, tvLogout, tvDuration, tvFine;
        ViewHolder(View v) {
            super(v);
            tvWeekday = v.findViewById(R.id.tvItemWeekday);
            tvDate = v.findViewById(R.id.tvItemDate);
            tvStatus = v.findViewById(R.id.tvItemStatus);
            tvLogin = v.findViewById(R.id.tvItemLogin);
            tvLogout = v.findViewById(R.id.tvItemLogout);
            tvDuration = v.findViewById(R.id.tvItemDuration);
            tvFine = v.findViewById(R.id.tvItemFine);
        }
    }
}
