// Stand-in of the uni-app host runtime, which hands this API to every plug-in and which no registry serves.
package io.dcloud.feature.uniapp.ui.action;

/** The page's data for one component. */
public class AbsComponentData {
}
