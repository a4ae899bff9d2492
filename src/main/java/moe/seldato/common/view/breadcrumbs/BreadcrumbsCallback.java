package moe.seldato.common.view.breadcrumbs;

import moe.seldato.common.view.breadcrumbs.model.BreadcrumbItem;

/**
 * Told when the user goes back to a crumb (the crumbs after it are gone) or picks another name of
 * a crumb from the arrow before it.
 */
public interface BreadcrumbsCallback<T extends BreadcrumbItem> {

	void onNavigateBack(T item, int position);

	void onNavigateNewLocation(T newItem, int changedPosition);
}
