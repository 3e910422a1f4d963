/*
 * Parses a configuration XML string into ProductConfigItem objects, one per child of the root
 * element, and answers settings queries by scanning them. Most queries look for items whose
 * ItemTypeCode matches a keyword, ignoring case, and read one of its fields; the licence,
 * second-id and branch queries instead scan only the "prereq" items returned by
 * getOrderedPrerequisites. getLeadCreate builds its result once and caches it in a field. A parse
 * failure is reported through ErrorNotifier, and items keeps whatever was added before the
 * failure.
 */
package com.pelsabex.autocheck.model.xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import app.util.ErrorNotifier;
import app.util.StringUtils;
import app.xml.tree.AttributeList;
import app.xml.tree.AttributedTagNode;
import app.xml.tree.XmlNode;
import app.xml.tree.XmlTreeParser;

public class ProductConfigList {
    /**
     * Public and mutable, but getLeadCreate caches its result, so items changed after its first
     * call are not reflected there.
     */
    public List<ProductConfigItem> items = new ArrayList<ProductConfigItem>();


    public ProductConfigList(String xml) {
        // Null or empty XML leaves items empty, so every query returns its fallback: false, null,
        // 0, the supplied default or -1.
        if (StringUtils.isEmpty(xml)) {
            return;
        }

        try {
            XmlTreeParser parser = new XmlTreeParser();

            // getBytes() encodes with the platform default charset before parsing.
            XmlNode node = parser.parse(new ByteArrayInputStream(xml.getBytes()));

            if (null != node) {
                // Only direct children of the root are read; a child that is not an
                // AttributedTagNode makes the cast throw ClassCastException, which the generic
                // catch reports, and later siblings are not read.
                for (node = node.getFirstChild(); node != null; node = node.getNextSibling()) {
                    AttributedTagNode tag = (AttributedTagNode) node;

                    AttributeList attrs = tag.getAttributes();

                    ProductConfigItem tf = new ProductConfigItem(attrs);

                    this.items.add(tf);
                }
            }
        } catch (XmlPullParserException e) {
            // Both catch branches report the error and the constructor returns normally, so
            // callers can only see a failure as missing items.
            ErrorNotifier.showError(e);
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    public boolean allowsMultipleLicences() {
        // True as soon as any prereq item allows it, so the order of the prerequisites does not
        // change the result.
        for (ProductConfigItem item : getOrderedPrerequisites()) {
            if (item.AllowMultipleLicemcesToBeCaptured()) {
                return true;
            }
        }

        return false;
    }

    public boolean licencesCapturedEveryInspection() {
        for (ProductConfigItem item : getOrderedPrerequisites()) {
            if (item.AreLicencesCapturedEveryInspection()) {
                return true;
            }
        }

        return false;
    }

    public boolean needsValidLicenceForLead() {
        for (ProductConfigItem item : getOrderedPrerequisites()) {
            if (item.LinkedToLeadNeedsValidLicence()) {
                return true;
            }
        }

        return false;
    }

    public boolean usesDamagePhotos() {
        for (ProductConfigItem pci : items) {
            // The constant is on the left, so a null UsePhotos yields false rather than throwing.
            if (pci.IsDamage() && "1".equalsIgnoreCase(pci.UsePhotos)) {
                return true;
            }
        }

        return false;
    }

    public List<String> getAptLines() {
        ArrayList<String> lines = new ArrayList<String>();
        for (ProductConfigItem item : items) {
            // Only the first "dashapt" item is used; it always yields exactly three entries, with
            // null or empty lines replaced by "". Null, not an empty list, means no such item
            // exists.
            if (item.ItemTypeCode.equalsIgnoreCase("dashapt")) {
                String temp = StringUtils.isEmpty(item.Line1) ? "" : item.Line1;
                lines.add(temp);

                temp = StringUtils.isEmpty(item.Line2) ? "" : item.Line2;
                lines.add(temp);

                temp = StringUtils.isEmpty(item.Line3) ? "" : item.Line3;
                lines.add(temp);

                return lines;
            }
        }

        return null;
    }

    public String getDashboardGroupName() {
        for (ProductConfigItem item : items) {
            if ("dashboardgroup".equalsIgnoreCase(item.ItemTypeCode)) {
                return item.Name;
            }
        }

        return null;
    }

    public int getDashboardGroupOrdinal() {
        for (ProductConfigItem item : items) {
            if ("dashboardgroup".equalsIgnoreCase(item.ItemTypeCode)) {
                // A "dashboardgroup" item with an empty Ordinal is skipped and the search
                // continues. A non-numeric Ordinal throws NumberFormatException to the caller,
                // because parseInt is not wrapped here.
                if (!StringUtils.isEmpty(item.Ordinal)) {
                    int value = Integer.parseInt(item.Ordinal);
                    return value;
                }
            }
        }

        return 0;
    }

    public boolean startsBlankUserBranch() {
        for (ProductConfigItem item : getOrderedPrerequisites()) {
            if (item.doesChooseUserBranchStartBlank()) {
                return true;
            }
        }

        return false;
    }

    public int getMaxImageDimension(int defaultVal) {
        for (ProductConfigItem item : items) {
            if ("maximagedimension".equalsIgnoreCase(item.ItemTypeCode)) {
                // Values that are non-numeric or not positive are skipped and later items are
                // tried; for example, Size "0" followed by Size "1024" returns 1024.
                if (!StringUtils.isEmpty(item.Size)) {
                    try {
                        int val = Integer.parseInt(item.Size);
                        if (val > 0) {
                            return val;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        return defaultVal;
    }

    public boolean isAutoStart() {
        for (ProductConfigItem item : items) {
            if ("autostart".equalsIgnoreCase(item.ItemTypeCode)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasSearch() {
        for (ProductConfigItem item : items) {
            if ("search".equalsIgnoreCase(item.ItemTypeCode)) {
                return true;
            }
        }

        return false;
    }

    public boolean isOnlineOnly() {
        for (ProductConfigItem item : items) {
            if ("onlineonly".equalsIgnoreCase(item.ItemTypeCode)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasMandatorySecondId() {
        for (ProductConfigItem item : getOrderedPrerequisites()) {
            if (item.IsSecondIdMandatory()) {
                return true;
            }
        }

        return false;
    }

    public boolean hasRequiredSecondId() {
        for (ProductConfigItem item : getOrderedPrerequisites()) {
            if (item.IsSecondIdRequired()) {
                return true;
            }
        }

        return false;
    }

    public boolean isSyncOnStart() {
        for (ProductConfigItem item : items) {
            if ("synconstart".equalsIgnoreCase(item.ItemTypeCode)) {
                // The first "synconstart" item with a non-empty Config decides the result, by a
                // case-sensitive substring test: "appt,stock" gives true and "APPT" gives false.
                if (!StringUtils.isEmpty(item.Config)) {
                    return item.Config.contains("appt");
                }
            }
        }

        return false;
    }

    public int getJpegQuality(int defaultValue) {
        for (ProductConfigItem item : items) {
            if ("jpegqfactor".equalsIgnoreCase(item.ItemTypeCode)) {
                if (!StringUtils.isEmpty(item.Quality)) {
                    try {
                        int val = Integer.parseInt(item.Quality);
                        // Only values from 1 to 100 inclusive are accepted; for example, "0" or
                        // "150" falls through to later items or to defaultValue, and "85" returns
                        // 85.
                        if (val > 0 && val <= 100) {
                            return val;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return defaultValue;
    }

    /**
     * Lazily built by getLeadCreate and never reset.
     */
    private ProductConfigLeadCreate leadCreate;

    public ProductConfigLeadCreate getLeadCreate() {
        if (null == leadCreate) {
            for (ProductConfigItem item : items) {
                // Takes the first flagged item whose Field is non-empty; flagged items with an
                // empty Field are passed over.
                if (item.isMandatoryCreateLeadFields()) {
                    String fields = item.Field;

                    if (!StringUtils.isEmpty(fields)) {
                        leadCreate = new ProductConfigLeadCreate(fields);
                        break;
                    }
                }
            }
        }

        if (null == leadCreate) {
            // Fallback field specification used when no item supplies one; it is cached like a
            // parsed one, so later calls return the same instance.
            leadCreate = new ProductConfigLeadCreate("lastname|firstname|daytime,mobile,work,email");
        }

        return leadCreate;
    }

    /**
     * Returns every "linkedtocontact" item in document order, or an empty list when there are
     * none.
     */
    public List<ProductConfigItem> getLinkedToContactItems() {
        ArrayList<ProductConfigItem> lst = new ArrayList<ProductConfigItem>();

        for (ProductConfigItem item : items) {
            if ("linkedtocontact".equalsIgnoreCase(item.ItemTypeCode)) {
                lst.add(item);
            }
        }

        return lst;
    }

    public String getMandatorySearchField() {
        for (ProductConfigItem item : items) {
            if ("mandatorysearchfields".equalsIgnoreCase(item.ItemTypeCode)) {
                // Only the first "mandatorysearchfields" item is consulted, so an empty Field
                // there returns null even if a later item has a value.
                return StringUtils.isEmpty(item.Field) ? null : item.Field;
            }
        }

        return null;
    }

    /**
     * True when any prereq item is a branch prerequisite.
     */
    public boolean useBranches() {
        for (ProductConfigItem item : getOrderedPrerequisites()) {
            if (item.isPrereqBranch()) {
                return true;
            }
        }

        return false;
    }

    public boolean isChooseUserBranchMandatory() {
        for (ProductConfigItem item : getOrderedPrerequisites()) {
            if (item.isChooseUserBranchValueMandatory()) {
                return true;
            }
        }

        return false;
    }
    
    public int getPhotoCompression() {
        for (ProductConfigItem item : items) {
        	if (item.ItemTypeCode.equalsIgnoreCase("photocompression")) {
        		// Unlike getJpegQuality, the parsed value is not range-checked and a non-numeric
        		// Quality throws NumberFormatException; -1 means no usable item.
        		if (!StringUtils.isEmpty(item.Quality)) {
        			return Integer.parseInt(item.Quality);
        		}
            }
        }
        return -1;
    }

	/**
	 * Builds the ordered list by insertion: each prereq item is placed before the first earlier
	 * entry whose Ordinal compares greater as a string, otherwise appended. Equal ordinals keep
	 * document order. The string comparison puts "10" before "9". Entries with an empty Ordinal
	 * are passed over when comparing, so after [A "2", B empty], C "1" becomes [C, A, B] and then
	 * D "3" is appended after B.
	 */
	public List<ProductConfigItem> getOrderedPrerequisites() {
		ArrayList<ProductConfigItem> lst = new ArrayList<ProductConfigItem>();

		// items is public and could be set to null, in which case an empty list is returned.
		if (null != items) {
			for (ProductConfigItem item : items) {
				if ("prereq".equalsIgnoreCase(item.ItemTypeCode)) {
					boolean inserted = false; 

					// insert before the first entry with a greater ordinal
					if (!StringUtils.isEmpty(item.Ordinal)) {
						for (int i = 0, sz = lst.size(); i < sz; i++)	{
							ProductConfigItem existing = lst.get(i);
							
							if (!StringUtils.isEmpty(existing.Ordinal)
									&& existing.Ordinal.compareTo(item.Ordinal) > 0) {
								lst.add(i, item);
								inserted = true;
								break;
							}
						}
					}
					
					if (!inserted) {
						lst.add(item);
					}
				}
			}
		}

		return lst;
	}
	
	public ProductConfigItem getVehiclePrerequisite()	{
		// Scans in document order, not ordinal order, and returns the first prereq whose Config is
		// "vehicle", ignoring case, or null.
		for (ProductConfigItem item : items) {
			if ("prereq".equalsIgnoreCase(item.ItemTypeCode)
					&& "vehicle".equalsIgnoreCase(item.Config)) {
				return item;
			}
		}

		return null;
	}
}
