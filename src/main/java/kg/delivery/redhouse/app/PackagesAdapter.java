/*
 * Binds the filtered packages to rows that show track, product, a status badge and a progress bar
 * in the package's colour, plus a short meta line. PackagesActivity hands over each new list
 * through submit and receives row taps through OnClick.
 */
package kg.delivery.redhouse.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;
import java.util.List;

final class PackagesAdapter extends RecyclerView.Adapter<PackagesAdapter.VH> {

    interface OnClick { void open(Pkg p); }

    private final List<Pkg> items = new ArrayList<>();
    private final OnClick onClick;

    PackagesAdapter(OnClick onClick) {
        this.onClick = onClick;
    }

    /**
     * Replaces the whole list and redraws every row. addAll copies the elements, so later changes
     * to the caller's list do not reach the adapter.
     */
    void submit(List<Pkg> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_package, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        Pkg p = items.get(pos);
        // One colour tints both the badge and the progress bar.
        int color = ContextCompat.getColor(h.itemView.getContext(), p.colorRes());
        Context ctx = h.itemView.getContext();

        h.track.setText(p.track.isEmpty() ? ctx.getString(R.string.no_track) : p.track);
        h.product.setText(p.product.isEmpty() ? ctx.getString(R.string.no_product) : p.product);

        h.badge.setText(p.shortStatus(ctx));
        h.badge.setBackgroundTintList(ColorStateList.valueOf(color));

        h.progress.setIndicatorColor(color);
        // Clamped to 3..100, so 0 still shows a small sliver and values above 100 show a full bar.
        h.progress.setProgress(Math.max(3, Math.min(100, p.progress)));

        StringBuilder meta = new StringBuilder();
        // A date beginning "YYYY-MM-DD" is shown as "DD.MM"; shorter strings are left out.
        if (p.date.length() >= 10) {
            meta.append(p.date, 8, 10).append('.').append(p.date, 5, 7);
        }
        if (p.place > 0) append(meta, ctx.getString(R.string.unit_places_short, p.place));
        if (p.weight > 0) append(meta, ctx.getString(R.string.unit_kg, Pkg.num(p.weight)));
        if (!p.customerNo.isEmpty()) append(meta, p.customerNo);
        h.meta.setText(meta);
        // Hidden when no part is present, so the row collapses.
        h.meta.setVisibility(meta.length() == 0 ? View.GONE : View.VISIBLE);

        // The listener is set again on each bind, so a recycled row opens the package it now
        // shows.
        h.itemView.setOnClickListener(v -> onClick.open(p));
    }

    private static void append(StringBuilder b, String s) {
        // Joins parts with " · ", with nothing before the first.
        if (b.length() > 0) b.append(" · ");
        b.append(s);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class VH extends RecyclerView.ViewHolder {
        final TextView track, product, badge, meta;
        final LinearProgressIndicator progress;

        VH(@NonNull View v) {
            super(v);
            track = v.findViewById(R.id.track);
            product = v.findViewById(R.id.product);
            badge = v.findViewById(R.id.badge);
            meta = v.findViewById(R.id.meta);
            progress = v.findViewById(R.id.progress);
        }
    }
}
