/*
 * Supplies comments to a RecyclerView as the main section of the base adapter, which handles the
 * header, footer and item limit. Every comment shares one layout and one view type. Each holder
 * binds its comment together with the user read from UserManager at construction and the shared
 * action callback. Deleted comments are filtered out once in the constructor, while setComments
 * swaps in a new list and refreshes.
 */
package br.com.lanlelio.smartcanvas.adapters.lists;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.adapters.lists.base.BaseRecyclerViewAdapter;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.cards.Comment;
import br.com.lanlelio.smartcanvas.models.cards.base.BaseCardModel;
import br.com.lanlelio.smartcanvas.models.cards.collections.Comments;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.views.CommentView;

import butterknife.Bind;
import butterknife.ButterKnife;

@SuppressWarnings({"UnusedDeclaration", "unused"})
public class CommentsListAdapter extends BaseRecyclerViewAdapter {

    private Comments comments;
    private CommentView.CommentActionCallback commentCallback;
    // Read once in the constructor and reused for every comment bound later.
    private final User currentUser;

    public CommentsListAdapter(Context context, HeaderViewHolder headerViewHolder, FooterViewHolder footerViewHolder, int itemsLimit, Comments comments, CommentView.CommentActionCallback commentCallback) {
        super(context, headerViewHolder, footerViewHolder, itemsLimit);
        this.commentCallback = commentCallback;
        this.currentUser = UserManager.getInstance().getUser();
        this.comments = BaseCardModel.filterDeletedModels(comments);
    }

    public void setComments(Comments value) {
        // Stores the list as given, without the deleted-model filter the constructor applies; null
        // leaves the main section empty.
        comments = value;
        notifyDataSetChangedSafely();
    }

    @Override
    public RecyclerView.ViewHolder createMainViewHolder(ViewGroup parent, int viewType) {
        // The root of view_comment is cast to CommentView, so that layout must have a CommentView
        // at its root.
        CommentView commentView = (CommentView) LayoutInflater.from(getContext()).inflate(R.layout.view_comment, parent, false);
        return new CommentViewHolder(commentView);
    }

    @Override
    public void bindMainViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CommentViewHolder) {
            // Unlike the cards adapter, this reads with the ads offset applied.
            Comment comment = (Comment) getItemAt(position, true);
            ((CommentViewHolder) holder).bindComment(((CommentViewHolder) holder).getItemView(), comment, position);
        }
    }

    @Override
    public int getMainItemCount() {
        return (comments != null) ? comments.size() : 0;
    }

    @Override
    public int getMainItemViewType(int position) {
        // There is a single view type because every comment uses the view_comment layout.
        return 0;
    }

    public Comment getComment(int position) {
        // Gives null only when the list is null; the position is passed to the list as it is.
        return (comments != null) ? comments.get(position) : null;
    }

    public int indexOfComment(Comment comment) {
        return (comments != null) ? comments.indexOf(comment) : -1;
    }

    @Override
    public int getMainItemPosition(BaseCardModel model) {
        return indexOfComment((Comment) model);
    }

    @Override
    public BaseCardModel getMainItem(int position) {
        return getComment(position);
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.comment_view) protected CommentView mCommentView;

        public CommentViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }

        /**
         * A null comment leaves the view untouched; the true flags go to setComment as they stand.
         */
        public void bindComment(View view, Comment comment, int position) {
            if (comment != null) {
                mCommentView.setComment(comment, true, true, true, currentUser, true);
                mCommentView.setCommentCallback(commentCallback);
            }
        }

        public View getItemView() {
            return itemView;
        }
    }


}
