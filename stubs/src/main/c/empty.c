/* Stand-in for the shared C++ runtime and the MNN inference library that the card detector links
 * against: the SDK only loads them, so they hold nothing. */
