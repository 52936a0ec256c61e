// Stand-in of luizgrp SectionedRecyclerViewAdapter : Section, an optional header plus content items.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Section {
    private final SectionParameters parameters;

    public Section(SectionParameters parameters) {
        this.parameters = parameters;
    }

    int getItemResourceId() {
        return parameters.itemResourceId;
    }

    int getHeaderResourceId() {
        return parameters.headerResourceId;
    }

    public boolean hasHeader() {
        return parameters.headerResourceId != null;
    }

    /** Content items plus the header, if any. */
    public int getSectionItemsTotal() {
        // Unlike the library, no footer, visibility, or loading, failed and empty states are
        // counted.
        return getContentItemsTotal() + (hasHeader() ? 1 : 0);
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        throw new UnsupportedOperationException("You need to override getHeaderViewHolder()");
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }
}
