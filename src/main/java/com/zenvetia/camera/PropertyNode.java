package com.zenvetia.camera;

/**
 * One property of a parsed vCard node (see VNode.propList). No member of it is read in this
 * package.
 */
public class PropertyNode {
}
