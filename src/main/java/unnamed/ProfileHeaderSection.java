package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.PojoObjects.SelfUser;
import com.tordaren.forinstagram.R;

import java.util.List;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

/** The profile list's first row, spanning the width: the user's name as it is written. */
public class ProfileHeaderSection extends Section {
    private final List<?> items;
    private final List<SelfUser> users;

    public ProfileHeaderSection(MainActivity activity, List<?> items, List<SelfUser> users) {
        super(SectionParameters.builder().itemResourceId(R.layout.item_section_item)
                .headerResourceId(R.layout.item_section_header).build());
        this.items = items;
        this.users = users;
    }

    @Override
    public int getContentItemsTotal() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        ((TextView) holder.itemView.findViewById(R.id.txtSectionTitle)).setText("@" + users.get(0).username);
    }
}
