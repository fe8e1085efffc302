/*
 * Holds one customisation option as fixed values: its product group, name, price and initial
 * checked state.
 */
package au.com.mivonix.franchise.adapters;

public class CustomisationItem {
	public final String productGroup;
	public final String optionName;
	public final float optionPrice;
	public final boolean checkState;
	
	public CustomisationItem(String group, String name, float price, boolean state) {
		productGroup = group;
		optionName = name;
		optionPrice = price;
		checkState = state;
	}
}
