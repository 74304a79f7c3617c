/*
 * Renders leave requests, held as raw Gson JsonObjects, into item_leave rows. Each bind reads
 * fields by key and substitutes a default when a key is missing or JSON null. It then maps the
 * type code to a label, the status to a colour, and the ISO start and end dates to a readable
 * range through the three private helpers.
 */
package com.lanvovik.mwattendance;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LeaveAdapter extends RecyclerView.Adapter<LeaveAdapter.ViewHolder> {

    private final List<JsonObject> items;

    public LeaveAdapter(List<JsonObject> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_leave, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder h, int pos) {
        JsonObject j = items.get(pos);

        // Every field uses the same has-and-not-null guard. Without it, a missing key gives null
        // and a JSON null makes getAsString throw. A missing type counts as "annual" and a missing
        // status as "pending", so typeLabel and statusColor never receive null.
        String type = j.has("leave_type") && !j.get("leave_type").isJsonNull()
                ? j.get("leave_type").getAsString() : "annual";
        h.tvType.setText(typeLabel(type));

        String status = j.has("status") && !j.get("status").isJsonNull()
                ? j.get("status").getAsString() : "pending";
        h.tvStatus.setText(status);
        // The status is shown as received, such as "approved"; only its colour is mapped.
        h.tvStatus.setTextColor(statusColor(h, status));

        String start = j.has("start_date") && !j.get("start_date").isJsonNull()
                ? j.get("start_date").getAsString() : "";
        String end = j.has("end_date") && !j.get("end_date").isJsonNull()
                ? j.get("end_date").getAsString() : "";
        h.tvDates.setText(formatRange(start, end));

        int days = j.has("days_requested") && !j.get("days_requested").isJsonNull()
                ? j.get("days_requested").getAsInt() : 0;
        // Only exactly 1 takes the singular, so 0 reads "0 days" and 3 reads "3 days".
        h.tvDays.setText(days + (days == 1 ? " day" : " days"));

        String reason = j.has("reason") && !j.get("reason").isJsonNull()
                ? j.get("reason").getAsString() : "";
        h.tvReason.setText(reason);
    }

    /**
     * Codes not listed, such as "study", are shown unchanged rather than dropped.
     */
    private String typeLabel(String type) {
        switch (type) {
            case "annual":      return "Annual Leave";
            case "sick":        return "Sick Leave";
            case "maternity":   return "Maternity Leave";
            case "paternity":   return "Paternity Leave";
            case "emergency":   return "Emergency Leave";
            case "unpaid":      return "Unpaid Leave";
            case "half_day":    return "Half Day Leave";
            default:            return type;
        }
    }

    /**
     * Any status other than the three listed gets the secondary text colour.
     */
    private int statusColor(ViewHolder h, String s) {
        switch (s) {
            case "approved": return ContextCompat.getColor(h.itemView.getContext(), R.color.accent_green);
            case "rejected": return ContextCompat.getColor(h.itemView.getContext(), R.color.accent_red);
            case "pending":  return ContextCompat.getColor(h.itemView.getContext(), R.color.accent_yellow);
            default:         return ContextCompat.getColor(h.itemView.getContext(), R.color.text_secondary);
        }
    }

    /** ISO dates → "d MMM yyyy" when start equals end, "d MMM – d MMM yyyy" otherwise; "" if either is empty. */
    private String formatRange(String start, String end) {
        try {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat shortDate = new SimpleDateFormat("d MMM", Locale.US);
            SimpleDateFormat fullDate  = new SimpleDateFormat("d MMM yyyy", Locale.US);

            // The empty strings come from the bind step's default for a missing date, so a row
            // with only one of its two dates shows no range at all.
            if (start.isEmpty() || end.isEmpty()) return "";

            Date ds = iso.parse(start);
            Date de = iso.parse(end);
            if (ds == null || de == null) return "";

            // The raw strings are compared, not the parsed dates. A single-day leave prints one
            // full date; otherwise the start's day and month are joined by an en dash to the full
            // end date.
            if (start.equals(end)) return fullDate.format(de);
            return shortDate.format(ds) + " – " + fullDate.format(de);
        } catch (Exception e) {
            // Text not in yyyy-MM-dd form lands here and is shown raw on both sides of the dash,
            // so the row still shows the dates it was given.
            return start + " – " + end;
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvType, tvStatus, tvDates, tvDays, tvReason;
        ViewHolder(View v) {
            super(v);
            tvType   = v.findViewById(R.id.tvLeaveType);
            tvStatus = v.findViewById(R.id.tvLeaveStatus);
            tvDates  = v.findViewById(R.id.tvLeaveDates);
            tvDays   = v.findViewById(R.id.tvLeaveDays);
            tvReason = v.findViewById(R.id.tvLeaveReason);
        }
    }
}
