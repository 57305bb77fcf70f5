/*
 * Wraps a CardsListAdapter so its cards appear in a RecyclerView with a separator row before the
 * first card of each separator id that a SeparatorsInterface reports. Sections keeps those
 * separators in a sparse array keyed by their position in the combined list. toSectionedPosition
 * and toBasePosition move between that list and the wrapped adapter's positions by counting the
 * separators that come earlier. Card changes go through rebuildSections or the observer on the
 * wrapped adapter, and both recompute the separators and refresh the whole list. hideCard records
 * a card's combined position so that restoreCard can put it back there.
 */
package br.com.lanlelio.smartcanvas.adapters.lists;

import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.io.Serializable;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * An Adapter that extends {@link RecyclerView.Adapter} and has the task
 * of populating the specified list of cards. You can specify
 * the arrangement sections, this is, merge or separate cards into
 * separator items.
 *
 */
public class SectionedCardsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept apart from the -1 and -2 that isFullSpanPosition treats as wrapped adapter types. A row
     * of this type is a separator built here, and every other type goes to the wrapped adapter.
     */
    private final static int VIEW_TYPE_SEPARATOR = -3;

    private CardsListAdapter baseAdapter;
    private RecyclerView recyclerView;
    private SectionedCardsListAdapter.Sections sections;

    /**
     * While false, getItemCount reports 0 whatever the sections hold. It starts true and only the
     * observer on the wrapped adapter recomputes it.
     */
    private boolean hasItems = true;

    private SeparatorsInterface separators;

    /**
     * Combined list position each card had when hideCard removed it. restoreCard reads the entry
     * and then deletes it.
     */
    private HashMap<Card, Integer> savedPositions;

    /**
     * Held in a field so setAdapters can detach it from the old adapter before attaching it to the
     * new one.
     */
    private RecyclerView.AdapterDataObserver baseObserver;

    /**
     * Constructor. Requires the {@link android.support.v7.widget.RecyclerView} where the
     * cards are going to be displayed and a {@link CardsListAdapter} that
     * PRE-categorized the list of cards.
     * @param recyclerView A {@link android.support.v7.widget.RecyclerView} where the
     *  cards are going to be displayed.
     * @param adapter A {@link CardsListAdapter} that PRE-categorized the list of cards.
     */
    public SectionedCardsListAdapter(final RecyclerView recyclerView, final CardsListAdapter adapter,
                                     final SeparatorsInterface separators) {

        // saves the reference to the CardsAdapter that will PRE-categorize the cards
        this.baseAdapter = adapter;
        this.recyclerView = recyclerView;
        this.separators = separators;

        // A full change refreshes hasItems and the list but keeps the current separators.
        // rebuildSections triggers this path through the wrapped adapter's notifyDataSetChanged
        // after it has rebuilt them.
        baseObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasItems = baseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            // Rows were changed, added or removed, so the separators are placed again.
            private void rebuildAndNotify() {
                hasItems = baseAdapter.getItemCount() > 0;
                sections.rebuild(baseAdapter, SectionedCardsListAdapter.this.separators);
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                rebuildAndNotify();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                rebuildAndNotify();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                rebuildAndNotify();
            }
        };
        // The adapter passed in must not be null, because the observer is registered on it
        // directly, unlike the null-checked methods below.
        baseAdapter.registerAdapterDataObserver(baseObserver);

        RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();

        // On a grid, separators and the wrapped adapter's full-row types span every column and all
        // other rows take one. Other layout managers are left alone here, and SeparatorHolder
        // handles staggered grids per row.
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;

            GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return isFullSpanPosition(position) ? gridLayoutManager.getSpanCount() : 1;
                }
            };

            spanSizeLookup.setSpanIndexCacheEnabled(true);
            gridLayoutManager.setSpanSizeLookup(spanSizeLookup);
        }

        // sections must exist before rebuildSections runs and before any rebuild from the
        // observer, since both use it.
        this.sections = new Sections(baseAdapter.getMainItemCount());
        this.savedPositions = new HashMap<>(baseAdapter.getMainItemCount());

        rebuildSections();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        if (viewType == VIEW_TYPE_SEPARATOR) {
            // Create a new view.
            View view = LayoutInflater.from(baseAdapter.getContext())
                    .inflate(R.layout.view_cards_separator, parent, false);

            holder = new SeparatorHolder(view, separators);

        } else {
            holder = baseAdapter.onCreateViewHolder(parent, viewType);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Separator rows are bound to the Section stored under this key. Card rows are bound by
        // the wrapped adapter at their base position.
        if (isSeparatorPosition(position)) {
            ((SeparatorHolder) holder).bindSection(((SeparatorHolder) holder).getItemView(), sections.get(position), position);
        } else {
            baseAdapter.onBindViewHolder(holder, toBasePosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSeparatorPosition(position) ? VIEW_TYPE_SEPARATOR : baseAdapter.getItemViewType(toBasePosition(position));
    }

    @Override
    public int getItemCount() {
        // Example: five cards in two sections give seven rows.
        return hasItems ? baseAdapter.getItemCount() + sections.size() : 0;
    }

    /**
     * Moves the observer so that only the current adapter's changes rebuild separators. A null
     * adapter leaves no separators.
     */
    public void setAdapters(CardsListAdapter adapter, SeparatorsInterface separators) {
        if (this.baseAdapter != null) {
            this.baseAdapter.unregisterAdapterDataObserver(baseObserver);
        }
        this.baseAdapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(baseObserver);
        }
        this.separators = separators;

        rebuildSections();
    }

    /**
     * Adds the number of separators whose first card is at or before the given base position.
     * Example: ids A, A, B at base 0 to 2 put separators at 0 and 3, so base 2 maps to 2 + 2 = 4.
     */
    public int toSectionedPosition(int unsectionedPosition) {
        int offset = 0;
        ListIterator<Section> iterator = sections.iterator();
        while (iterator.hasNext()) {
            Section section = iterator.next();
            if (section.firstPosition > unsectionedPosition) {
                break;
            }
            offset++;
        }

        return unsectionedPosition + offset;
    }

    /**
     * Subtracts the separators at or before the given combined position. With separators at 0 and
     * 3, row 4 maps to 4 - 2 = 2. A separator row has no base position and gives -1.
     */
    public int toBasePosition(int sectionedPosition) {
        if (!isSeparatorPosition(sectionedPosition)) {
            int offset = 0;
            ListIterator<Section> iterator = sections.iterator();
            while (iterator.hasNext()) {
                Section section = iterator.next();
                if (section.sectionPosition > sectionedPosition) {
                    break;
                }
                offset--;
            }

            return sectionedPosition + offset;
        }

        return -1; // when the position is a separator, this should be ignored
    }

    /**
     * A position is a separator exactly when Sections holds an entry under that key.
     */
    public boolean isSeparatorPosition(int position) {
        return sections.get(position) != null;
    }

    public boolean isFullSpanPosition(int position) {
        int type = getItemViewType(position);

        // separators, and the base adapter's view types -1 and -2, take the full row
        return type == VIEW_TYPE_SEPARATOR ||
                type == -1 ||
                type == -2;
    }

    public void setBucket(Bucket bucket) {
        if (baseAdapter != null) {
            baseAdapter.setBucket(bucket);
        }

        rebuildSections();
    }

    public void setCards(Cards cards) {
        if (baseAdapter != null) {
            baseAdapter.setCards(cards);
        }

        rebuildSections();
    }

    /**
     * Notifying the wrapped adapter also reaches the observer's onChanged, which recomputes
     * hasItems before this adapter's own refresh.
     */
    public void rebuildSections() {
        sections.rebuild(baseAdapter, separators);
        if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
        }
        notifyDataSetChanged();
    }

    /**
     * The base index is read and converted while the old separators are still in place, so the
     * removal notice names the row that was on screen. The rebuild after it refreshes every row.
     */
    public void removeCard(Card card) {
        if (baseAdapter != null) {
            int basePosition = baseAdapter.indexOfCard(card);
            baseAdapter.removeCard(card, false);

            int position = toSectionedPosition(basePosition);
            notifyItemRemoved(position);
            rebuildSections();
        }
    }

    /**
     * Returns the combined position the card goes back to, or -1 without a wrapped adapter. With
     * no saved position it uses the row for base position 0, just after a leading separator. If
     * the saved position now holds a separator, the card is inserted at the base position of the
     * row after it. Example: saved 3 on a separator at 3 uses toBasePosition(4).
     */
    public int restoreCard(Card card) {
        int position = -1;

        if (baseAdapter != null) {
            if (savedPositions.containsKey(card)) {
                position = savedPositions.get(card);
            } else {
                position = toSectionedPosition(0);
            }

            int basePosition = isSeparatorPosition(position)
                    ? toBasePosition(position + 1) : toBasePosition(position);

            baseAdapter.addCard(card, basePosition, false);
            notifyItemInserted(position);
            rebuildSections();
            savedPositions.remove(card);
        }

        return position;
    }

    /**
     * Like removeCard, but it also stores the combined position and returns it, or -1 without a
     * wrapped adapter.
     */
    public int hideCard(Card card) {
        int position = -1;

        if (baseAdapter != null) {
            int basePosition = baseAdapter.indexOfCard(card);
            position = toSectionedPosition(basePosition);

            baseAdapter.removeCard(card, false);
            notifyItemRemoved(position);
            savedPositions.put(card, position);
            rebuildSections();
        }

        return position;
    }

    /**
     * Null when the card was never hidden or has already been restored.
     */
    public Integer getStoredPosition(Card card) {
        return savedPositions.get(card);
    }

    /**
     * Keys are positions in the combined list, and values are the separators shown there.
     */
    public static class Sections extends SparseArrayCompat<Section> {

        public Sections() {
        }

        public Sections(int initialCapacity) {
            super(initialCapacity);
        }

        /**
         * Scans in key order and returns the first section with this id, or null.
         */
        public Section getSectionById(int separatorId) {
            Section selectedSection = null;

            ListIterator<Section> iterator = iterator();
            while(iterator.hasNext()) {
                Section section = iterator.next();
                if (section.separatorId == separatorId) {
                    selectedSection = section;
                    break;
                }
            }

            return selectedSection;
        }

        /**
         * Walks the wrapped adapter's rows in order and creates a section only for the first card
         * of each separator id. A later card with an id already seen adds no separator, even when
         * other ids came between. offset counts the sections made so far, so each key is the
         * card's base position plus the separators above it, and keys keep increasing for append.
         * Example: ids A, A, B give keys 0 and 2 + 1 = 3.
         */
        public void rebuild(CardsListAdapter adapter, SeparatorsInterface separators) {
            // Without an adapter or a SeparatorsInterface, the list ends up with no separators.
            clear();

            if (adapter != null && separators != null) {
                int offset = 0;

                for (int position = 0; position < adapter.getItemCount(); position ++) {
                    Card card = (Card) adapter.getItemAt(position, false);

                    if (card != null) {
                        int separatorId = separators.getSeparatorId(card);
                        // -1 marks a card that gets no separator.
                        if (separatorId != -1) {

                            Section section = getSectionById(separatorId);

                            if (section == null) {
                                section = new Section(separatorId, position, separators.getSeparatorTitle(card));
                                section.sectionPosition = section.firstPosition + offset;
                                append(section.sectionPosition, section);

                                offset++;
                            }
                        }
                    }
                }
            }
        }

        public ListIterator<Section> iterator() {
            return SparseArrayIterator.of(this);
        }

        /**
         * index is the array slot of the element last returned. atBoundary means the cursor sits
         * just after that slot with nothing returned since, as at the start, at the end, or after
         * remove. Example: after a remove at slot 2, index is 1, so next returns the element now
         * in slot 2 and previous returns slot 1.
         */
        public static final class SparseArrayIterator<E> implements ListIterator<E> {

            private final SparseArrayCompat<E> array;
            private int index;
            private boolean atBoundary;

            /**
             * A location inside the array acts as if that element had just been returned, so next
             * continues from location + 1.
             */
            private SparseArrayIterator(SparseArrayCompat<E> array, int location) {
                this.array = array;
                if (location < 0) {
                    this.index = -1;
                    this.atBoundary = true;
                } else if (location < array.size()) {
                    this.index = location;
                    this.atBoundary = false;
                } else {
                    this.index = array.size() - 1;
                    this.atBoundary = true;
                }
            }

            public static <E> ListIterator<E> of(SparseArrayCompat<E> array) {
                return of(array, -1);
            }

            public static <E> ListIterator<E> of(SparseArrayCompat<E> array, int location) {
                return new SparseArrayIterator<>(array, location);
            }

            public boolean hasNext() {
                return index < array.size() - 1;
            }

            public boolean hasPrevious() {
                return (atBoundary && index >= 0) || index > 0;
            }

            /**
             * Returns the key of the next element, not its slot.
             */
            public int nextIndex() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return array.keyAt(index + 1);
            }

            /**
             * Returns the key of the element that previous would return.
             */
            public int previousIndex() {
                if (!hasPrevious()) {
                    throw new NoSuchElementException();
                }
                return atBoundary ? array.keyAt(index) : array.keyAt(index - 1);
            }

            public E next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                if (atBoundary) {
                    this.atBoundary = false;
                }
                this.index++;
                return array.valueAt(index);
            }

            public E previous() {
                if (!hasPrevious()) {
                    throw new NoSuchElementException();
                }
                if (atBoundary) {
                    this.atBoundary = false;
                } else {
                    this.index--;
                }
                return array.valueAt(index);
            }

            public void add(E object) {
                throw new UnsupportedOperationException();
            }

            /**
             * Removes the last returned element and leaves the cursor between its neighbours.
             * Another remove or set then fails until next or previous is called.
             */
            public void remove() {
                if (atBoundary) {
                    throw new IllegalStateException();
                }
                array.remove(array.keyAt(index));
                atBoundary = true;
                index--;
            }

            public void set(E object) {
                if (atBoundary) {
                    throw new IllegalStateException();
                }
                array.setValueAt(index, object);
            }
        }
    };

    /**
     * firstPosition is the base position of the section's first card. sectionPosition is its key
     * in Sections, set by rebuild.
     */
    public static class Section implements Serializable {

        int separatorId;
        int firstPosition;
        int sectionPosition;
        CharSequence title;

        public Section(int separatorId, int firstPosition, CharSequence title) {
            this.separatorId = separatorId;
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    public interface SeparatorsInterface {
        int getSeparatorId(Card card);
        String getSeparatorTitle(Card card);
        void onSeparatorClicked(Section section);
    }

    public static class SeparatorHolder extends RecyclerView.ViewHolder {

        private final SeparatorsInterface listener;

        @Bind(R.id.separator_title)     protected    TextView mSeparatorTitle;
        @Bind(R.id.separator_indicator_shadow)  protected View mSeparatorIndicatorShadow;

        public SeparatorHolder(View baseView, SeparatorsInterface listener) {
            super(baseView);
            ButterKnife.bind(this, baseView);
            this.listener = listener;
        }

        /**
         * The section is stored in the view's tag and read back on click, so a recycled holder
         * reports the section it shows at that moment. Title and click handler are set only when a
         * listener exists.
         */
        public void bindSection(View view, Section section, int position) {

            itemView.setTag(section);

            if (listener != null) {
                mSeparatorTitle.setText(section.getTitle());
                getItemView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onSeparatorClicked(getSection());
                    }
                });
            }

            ViewGroup.LayoutParams lp = getItemView().getLayoutParams();

            // Staggered grids get the full-row span here, as plain grids do through the span
            // lookup set up in the adapter's constructor.
            if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
            }
        }

        public View getItemView() {
            return itemView;
        }

        public Section getSection() {
            return (Section) itemView.getTag();
        }
    }
}
