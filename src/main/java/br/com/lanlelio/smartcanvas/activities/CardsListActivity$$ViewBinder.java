/*
 * Binds the six view fields that CardsListActivity declares with @Bind after the base binder has
 * bound its own. Each field is found by its layout id through the ButterKnife finder, which fails
 * when the view is missing, then cast to the field's type. unbind runs the base unbind first and
 * then nulls the same six fields, so they are only usable between bind and unbind.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity$$ViewBinder;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.views.FABRevealLayout;
import br.com.lanlelio.smartcanvas.views.ResizableNavigationView;
import br.com.lanlelio.smartcanvas.views.hacks.FABPositionIndicatorViewHack;

import butterknife.ButterKnife;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

public class CardsListActivity$$ViewBinder<T extends CardsListActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The base binder runs first, so fields inherited from BaseActivity are set before this
    // class's own. unbind keeps the same order.
    super.bind(finder, target, source);

    View view;
    // The quoted text only names the field in the error raised when the id is absent from the
    // layout.
    view = finder.findRequiredView(source, R.id.cards_list_layout, "field 'mDrawerMenuLayout'");
    target.mDrawerMenuLayout = finder.castView(view, R.id.cards_list_layout, "field 'mDrawerMenuLayout'");
    view = finder.findRequiredView(source, R.id.menu_drawer, "field 'mDrawerMenuNavigationView'");
    target.mDrawerMenuNavigationView = finder.castView(view, R.id.menu_drawer, "field 'mDrawerMenuNavigationView'");
    view = finder.findRequiredView(source, R.id.floating_action_button, "field 'mFloatingActionButton'");
    target.mFloatingActionButton = finder.castView(view, R.id.floating_action_button, "field 'mFloatingActionButton'");
    view = finder.findRequiredView(source, R.id.floating_action_menu, "field 'mFloatingActionMenu'");
    target.mFloatingActionMenu = finder.castView(view, R.id.floating_action_menu, "field 'mFloatingActionMenu'");
    view = finder.findRequiredView(source, R.id.hack_fab_or_fam_representation, "field 'mFabOrFamHack'");
    target.mFabOrFamHack = finder.castView(view, R.id.hack_fab_or_fam_representation, "field 'mFabOrFamHack'");
    view = finder.findRequiredView(source, R.id.fab_circular_reveal_animation, "field 'mFABCircularRevealAnimation'");
    target.mFABCircularRevealAnimation = finder.castView(view, R.id.fab_circular_reveal_animation, "field 'mFABCircularRevealAnimation'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Clearing the references lets the activity's views be released, and any later use of these
    // fields sees null.
    target.mDrawerMenuLayout = null;
    target.mDrawerMenuNavigationView = null;
    target.mFloatingActionButton = null;
    target.mFloatingActionMenu = null;
    target.mFabOrFamHack = null;
    target.mFABCircularRevealAnimation = null;
  }
}
