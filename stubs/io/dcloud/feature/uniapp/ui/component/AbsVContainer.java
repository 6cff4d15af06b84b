// Stand-in of the uni-app host runtime, which hands this API to every plug-in and which no registry serves.
package io.dcloud.feature.uniapp.ui.component;

/** The component's parent in the host's tree. */
public class AbsVContainer {
}
