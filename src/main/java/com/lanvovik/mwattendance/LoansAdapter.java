/*
 * Renders loan records, held as raw Gson JsonObjects, into item_loan rows, reading each field by
 * key with a default when it is missing or JSON null. Two public static helpers turn values into
 * display text: formatAmount for amounts and prettyDate for ISO dates. LoansFragment also calls
 * formatAmount for its outstanding total.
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

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LoansAdapter extends RecyclerView.Adapter<LoansAdapter.ViewHolder> {

    private final List<JsonObject> items;

    public LoansAdapter(List<JsonObject> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_loan, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder h, int pos) {
        JsonObject j = items.get(pos);

        // Type
        String type = j.has("type") && !j.get("type").isJsonNull()
                ? j.get("type").getAsString() : "loan";
        // The type is shown raw; a missing one reads "loan".
        h.tvType.setText(type);

        // Status chip
        String status = j.has("status") && !j.get("status").isJsonNull()
                ? j.get("status").getAsString() : "pending";
        h.tvStatus.setText(status);
        h.tvStatus.setTextColor(statusColor(h, status));

        // Amount + remaining balance
        double amount = j.has("amount") && !j.get("amount").isJsonNull()
                ? j.get("amount").getAsDouble() : 0;
        h.tvAmount.setText("KES " + formatAmount(amount));

        // A missing or null balance falls back to the full amount. A loan of 5000 with no balance
        // shows "Balance: KES 5,000".
        double balance = j.has("balance") && !j.get("balance").isJsonNull()
                ? j.get("balance").getAsDouble() : amount;
        h.tvBalance.setText("Balance: KES " + formatAmount(balance));

        // Repayment
        double monthly = j.has("monthly_deduction") && !j.get("monthly_deduction").isJsonNull()
                ? j.get("monthly_deduction").getAsDouble() : 0;
        // A deduction of zero or less shows a dash instead of "KES 0 / month".
        h.tvMonthly.setText(monthly > 0 ? "KES " + formatAmount(monthly) + " / month" : "— / month");

        // Date
        String requestDate = j.has("request_date") && !j.get("request_date").isJsonNull()
                ? j.get("request_date").getAsString() : "";
        // With no request date the line is left blank, not a bare "Requested ".
        h.tvDate.setText(requestDate.isEmpty() ? "" : "Requested " + prettyDate(requestDate));
    }

    /**
     * "approved" and "disbursed" share green, and any status not listed gets the secondary text
     * colour. The bind step's "pending" default keeps null out of the switch.
     */
    private int statusColor(ViewHolder h, String status) {
        switch (status) {
            case "approved":
            case "disbursed":
                return ContextCompat.getColor(h.itemView.getContext(), R.color.accent_green);
            case "rejected":
                return ContextCompat.getColor(h.itemView.getContext(), R.color.accent_red);
            case "pending":
                return ContextCompat.getColor(h.itemView.getContext(), R.color.accent_yellow);
            default:
                return ContextCompat.getColor(h.itemView.getContext(), R.color.text_secondary);
        }
    }

    /** Formats a number with thousand separators; keeps decimals only when present. */
    public static String formatAmount(double amount) {
        // The US locale fixes a comma as the grouping separator and a dot as the decimal mark,
        // whatever the device language.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setGroupingUsed(true);
        // show decimals only if the value actually has a fraction
        if (amount == Math.floor(amount) && !Double.isInfinite(amount)) {
            nf.setMaximumFractionDigits(0);
        } else {
            nf.setMaximumFractionDigits(2);
        }
        return nf.format(amount);
    }

    /** "yyyy-MM-dd" → "d MMM yyyy"; returns the input unchanged if it can't be parsed. */
    public static String prettyDate(String iso) {
        try {
            SimpleDateFormat in  = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat out = new SimpleDateFormat("d MMM yyyy", Locale.US);
            Date d = in.parse(iso);
            return d != null ? out.format(d) : iso;
        } catch (Exception e) {
            return iso;
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvType, tvStatus, tvAmount, tvBalance, tvMonthly, tvDate;
        ViewHolder(View v) {
            super(v);
            tvType    = v.findViewById(R.id.tvLoanType);
            tvStatus  = v.findViewById(R.id.tvLoanStatus);
            tvAmount  = v.findViewById(R.id.tvLoanAmount);
            tvBalance = v.findViewById(R.id.tvLoanBalance);
            tvMonthly = v.findViewById(R.id.tvLoanMonthly);
            tvDate    = v.findViewById(R.id.tvLoanDate);
        }
    }
}
