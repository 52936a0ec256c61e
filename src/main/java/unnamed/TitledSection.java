/*
 * Base for sections of a sectioned RecyclerView adapter that share one item layout and one header
 * layout, with the header row showing the title given to the constructor. The holders made here
 * are bare, so subclasses find their views by id each time they bind.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordaren.forinstagram.R;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

/** A section of the profile list: a title row spanning the width over its items. */
abstract class TitledSection extends Section {
    private final String title;

    TitledSection(String title) {
        super(SectionParameters.builder().itemResourceId(R.layout.item_section_item)
                .headerResourceId(R.layout.item_section_header).build());
        this.title = title;
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        // An anonymous subclass, because RecyclerView.ViewHolder is abstract; it keeps no view
        // references.
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        ((TextView) holder.itemView.findViewById(R.id.txtSectionTitle)).setText(title);
    }
}
