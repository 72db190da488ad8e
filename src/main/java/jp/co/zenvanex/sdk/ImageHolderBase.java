/*
 * Empty abstract base class with no members; IconViewHolder extends it.
 */
package jp.co.zenvanex.sdk;

abstract class ImageHolderBase {

}
