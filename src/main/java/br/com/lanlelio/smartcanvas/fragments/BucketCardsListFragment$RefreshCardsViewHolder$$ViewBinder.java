/*
 * ButterKnife binder for the refresh footer holder. bind looks up the required reload button in
 * the footer view and stores it as an ImageButton; unbind nulls the field again.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;
import android.widget.ImageButton;

import br.com.lanlelio.smartcanvas.gcpnext.R;

import butterknife.ButterKnife;

public class BucketCardsListFragment$RefreshCardsViewHolder$$ViewBinder<T extends BucketCardsListFragment.RefreshCardsViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A footer layout without reload_button makes this lookup fail.
    view = finder.findRequiredView(source, R.id.reload_button, "field 'mRefreshContentButton'");
    target.mRefreshContentButton = (ImageButton) finder.castView(view, R.id.reload_button, "field 'mRefreshContentButton'");
  }

  @Override public void unbind(T target) {
    target.mRefreshContentButton = null;
  }
}
