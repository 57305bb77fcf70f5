/*
 * Looks up four views in the bound source and casts each into the matching field of the target
 * fragment, then clears those fields on unbind. The parent binder runs first in both directions,
 * so inherited fields are handled before these.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;

import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment$$ViewBinder;
import br.com.lanlelio.smartcanvas.gcpnext.R;

import butterknife.ButterKnife;

public class MakeConnectionsFragment$$ViewBinder<T extends MakeConnectionsFragment> extends BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // Each lookup is required, so a layout without one of these ids fails here instead of leaving
    // a null field; the string only names the field in that failure.
    view = finder.findRequiredView(source, R.id.make_connections_container, "field 'mCardsStackView'");
    target.mCardsStackView = finder.castView(view, R.id.make_connections_container, "field 'mCardsStackView'");
    view = finder.findRequiredView(source, R.id.actions_container, "field 'mActionsContainer'");
    target.mActionsContainer = finder.castView(view, R.id.actions_container, "field 'mActionsContainer'");
    view = finder.findRequiredView(source, R.id.action_dislike, "field 'mDislikeButton'");
    target.mDislikeButton = finder.castView(view, R.id.action_dislike, "field 'mDislikeButton'");
    view = finder.findRequiredView(source, R.id.action_like, "field 'mLikeButton'");
    target.mLikeButton = finder.castView(view, R.id.action_like, "field 'mLikeButton'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Nulling the fields lets the released views be collected while the fragment object lives on.
    target.mCardsStackView = null;
    target.mActionsContainer = null;
    target.mDislikeButton = null;
    target.mLikeButton = null;
  }
}
