package ak.event;

/**
 * The QR code is ready to be shown. Carries nothing.
 */
public class QRCodeReadyEvent {
}
