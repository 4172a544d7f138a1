// Stand-in for the hybrid app runtime's SDK (no registry serves it): the base of a plug-in feature,
// whose public methods taking (IWebview, JSONArray) the page calls by name.
package io.dcloud.common.DHInterface;

public class StandardFeature {
}
