// Stand-in for the QRGenerator library's QRGEncoder, which no registry serves here: the app only declares a field of this type.
package androidmads.library.qrgenearator;

public class QRGEncoder {
}
