/*
 * Gives the profile list its title row: "@" followed by the first user's username. For a username
 * "abc" the title is "@abc". The item count follows the given list, and rows bind nothing of their
 * own.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.PojoObjects.SelfUser;

import java.util.List;

/** The profile list's first row: the user's name as it is written. */
public class ProfileHeaderSection extends TitledSection {
    private final List<?> items;

    /**
     * users must hold at least one user, or get(0) throws here.
     */
    public ProfileHeaderSection(MainActivity activity, List<?> items, List<SelfUser> users) {
        super("@" + users.get(0).username);
        this.items = items;
    }

    @Override
    public int getContentItemsTotal() {
        return items.size();
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
    }
}
