package moe.seldato.common.view.breadcrumbs.model;

import java.util.List;

/**
 * One crumb: the names it can show, of which the selected one is shown. A crumb with more than one
 * name lets the user switch to another of them from the arrow before it.
 */
public class BreadcrumbItem {

	private final List<String> items;
	private int selectedIndex;

	public BreadcrumbItem(List<String> items) {
		this.items = items;
		this.selectedIndex = 0;
	}

	public List<String> getItems() {
		return items;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public String getSelectedItem() {
		return items.get(selectedIndex);
	}

	public boolean hasMoreSelect() {
		return items.size() > 1;
	}
}
