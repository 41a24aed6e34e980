package welroren.secsignersigg;

/**
 * Adapter class to use the secure messaging on the comfort card reader.
 */
class SecureMessagingAdapter implements ByteTransformer {

    /**
     * Every transformed command is forwarded to this session's reader.
     */
    private PcscCard session;

    /**
     * Constructor.
     *
     * @param session The object representing a currently open session with the card.
     */
    protected SecureMessagingAdapter(final PcscCard session) {
        this.session = session;
    }

    /** {@inheritDoc} */
    @Override
    public byte[] transform(final byte[] value, final byte cmdType)
            throws SecSignerException {
        // The comfort card reader applies its own secure messaging to the value.
        return this.session.controlMct(value, cmdType);
    }
}
