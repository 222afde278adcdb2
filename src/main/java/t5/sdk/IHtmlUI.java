package t5.sdk;

/**
 * Marks the classes that drive the SDK's own user interface.
 */
interface IHtmlUI {
}
