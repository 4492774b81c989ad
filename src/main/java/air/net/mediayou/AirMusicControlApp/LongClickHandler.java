package air.net.mediayou.AirMusicControlApp;

/**
 * Captures the adapter, view holder and three item strings when bound. On a long click it forwards
 * them with the view to RadioAdapter.handleLongClick, whose result decides whether the click is
 * consumed.
 */
public final class LongClickHandler implements android.view.View.OnLongClickListener {

    public final SearchFragment.RadioAdapter owner;
    public final SearchFragment.RadioAdapter.ViewHolder holder;
    public final String key;
    public final String id;
    public final String extra;

    public LongClickHandler(SearchFragment.RadioAdapter owner,
                            SearchFragment.RadioAdapter.ViewHolder holder,
                            String key,
                            String id,
                            String extra) {
        this.owner = owner;
        this.holder = holder;
        this.key = key;
        this.id = id;
        this.extra = extra;
    }

    @Override
    public final boolean onLongClick(android.view.View view) {
        return SearchFragment.RadioAdapter.handleLongClick(
                owner, holder, key, id, extra, view);
    }
}
