/*
 * Reads an XML document of image elements and groups the images that have a known GPS location
 * into districts. Each image's child elements become a tag-to-text map. Its English region picks a
 * district, which is created and listed the first time that region appears, so the list keeps
 * first-seen order. Each kept image then becomes a StreetData with its parsed coordinates. The
 * whole document is loaded into memory as a DOM tree before the loop runs.
 */
package com.prideza.trafficsmart.hk;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Parser
{
	/**
	 * Takes only element children whose first child has a value, joins the values of all that
	 * element's children, and trims the result; a repeated tag name keeps the last one.
	 */
	private static final HashMap<String, String> getChildNodeValues(Node item)
	{
		final NodeList parts = item.getChildNodes();
		final int n = parts.getLength();

		HashMap<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < n; i++) {
			Node part = parts.item(i);
			Node child = part.getFirstChild();
			if (part.getNodeType() == Node.ELEMENT_NODE && child != null && child.getNodeValue() != null) {
				StringBuilder text = new StringBuilder();
				do {
					text.append(child.getNodeValue());
					child = child.getNextSibling();
				} while (child != null);
				values.put(part.getNodeName(), text.toString().trim());
			}
		}

		return values;
	}

	public static final ArrayList<DistrictData> loadImageList(InputStream is, HashMap<String, String[]> cameralocation) throws Exception {
		HashMap<String, DistrictData> districtmap = new HashMap<String, DistrictData>();
		ArrayList<DistrictData> districtlist = new ArrayList<DistrictData>();
		
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

		Document dom = builder.parse(is);
		Element root = dom.getDocumentElement();

		// Matches image elements at any depth under the root, in document order.
		NodeList items = root.getElementsByTagName("image");

		// only cameras with a known GPS location are kept
		for (int i = 0; i < items.getLength(); i++) {
			HashMap<String, String> map = getChildNodeValues(items.item(i));
			String key = map.get("key");
			if (cameralocation.containsKey(key)) {
				String engDName = map.get("english-region");
				String chiDName = map.get("chinese-region");
				// Districts are found by English region only, so a later image with another
				// Chinese region name for the same English one keeps the first Chinese name.
				DistrictData district = districtmap.get(engDName);
				if (district == null) {
					district = new DistrictData(engDName, chiDName);
					districtmap.put(engDName, district);
					districtlist.add(district);
				}

				String engSName = map.get("english-description");
				String chiSName = map.get("chinese-description");
				String[] location = cameralocation.get(key);
				StreetData sd = new StreetData(key, engSName, chiSName);
				// Index 0 is latitude and index 1 longitude; non-numeric text throws
				// NumberFormatException and aborts the whole load.
				sd.setLatLon(Double.parseDouble(location[0]), Double.parseDouble(location[1]));
				district.add(sd);
			}
		}
		return districtlist;
	}
}
