package br.com.lanlelio.smartcanvas.models.cards.base;

import java.io.Serializable;
import java.util.List;
import java.util.ListIterator;

/**
 * The Basic template for card content and blocks.
 */
public abstract class BaseCardModel implements Serializable {

	private static final long serialVersionUID = 3435316321614435375L;

	protected boolean mDeleted = false;

	/**
	 * Method that filter a List of BaseCardModel instance to remove deleted models.
	 */
	public static <L extends List<? extends BaseCardModel>> L filterDeletedModels(L modelsList) {
		// A null list is returned as null.
		if (modelsList != null) {
			// Removes in place through the iterator and returns the same list. The list must
			// support remove and hold no null elements.
			ListIterator<? extends BaseCardModel> modelsIter = modelsList.listIterator();
			while (modelsIter.hasNext()) {
				BaseCardModel model = modelsIter.next();
				if (model.isDeleted()) {
					modelsIter.remove();
				}
			}
		}
		return modelsList;
	}

	/**
	 * The Deleted flag.
	 *
	 * @return the boolean
	 */
	public boolean isDeleted() {
		return mDeleted;
	}

	/**
	 * Sets Deleted flag.
	 *
	 * @param deleted the deleted
	 */
	public void setDeleted(boolean deleted) {
		this.mDeleted = deleted;
	}

	/**
	 * Gets Identity Hash Code from this object.
	 * @return the identity hash code
     */
	public int identityHashCode() {
		// Ignores any equals or hashCode override, so it tells apart two equal but distinct
		// instances.
		return System.identityHashCode(this);
	}

}
