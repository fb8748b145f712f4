package zalsaTix.LocalServer;

/**
 * None writes straight to the data file; Last keeps the last message in a ".swp" file first.
 */
public enum SwapType {
    None, Last
}
