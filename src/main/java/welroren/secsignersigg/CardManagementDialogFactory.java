/*
 * Supplies the concrete panels that SmartCardDialogBase.createView asks for, with one method per
 * dialog id. Each method creates its panel, attaches this screen as the panel's process manager
 * and opens it. For most dialogs it then sets the header image and localized title, the selection
 * id, an index and the back and next process ids. Navigation between dialogs works through those
 * id strings, which createView resolves again into calls to these methods.
 */
package welroren.secsignersigg;

/**
 * Factory class for the card management dialogs.
 *
 */
public class CardManagementDialogFactory extends SmartCardDialogBase {
        @Override
        public SecDialogPanel createPinCountDialog(String dialogId) {
            // setProcessMgr comes before onOpen in each method here because panels such as
            // PinChangeDialog read the card through getProcessMgr() while opening.
            PinStatusPage pinCount = new PinStatusPage();
            pinCount.setProcessMgr(this);
            pinCount.onOpen();
            getSignerContext().getHandler().setLabelText(pinCount.getHeaderIcon(),
                    "gfx/h_8_pin_count.gif", lookupMessage(92001600), 500);
            pinCount.setSecSelect("SelectManageCard");
            pinCount.setBackAction(null);
            pinCount.setNextAction("ManageCard");
            // Index 4 is shared with the panel built for the SetPin2 id.
            pinCount.setIndex(4);
            return pinCount;
        }

        @Override
        public SecDialogPanel createSetPinDialog(String dialogId) {
            // PinChangeDialog.onOpen casts its process manager to SmartCardDialogBase, which this
            // class is, and fetches the card. If that fails, it returns before building any
            // components.
            PinChangeDialog setPin = new PinChangeDialog();
            setPin.setProcessMgr(this);
            setPin.onOpen();
            getSignerContext().getHandler().setLabelText(setPin.getHeaderIcon(),
                    "gfx/h_9_set_puk.gif", lookupMessage(92000115), 500);
            setPin.setSecSelect("SelectManageCard");
            setPin.setBackAction(null);
            setPin.setNextAction("ManageCard");
            setPin.setIndex(4);
            return setPin;
        }

        @Override
        public SecDialogPanel createTransPinDialog(String dialogId) {
            // This uses the same panel type and header as createTransportPinBlockedDialog. Only
            // the next action differs: TransportPin here, which createView maps to
            // createChangePinDialog with mode 2.
            TransportPinPanel entryPage = new TransportPinPanel();
            entryPage.setProcessMgr(this);
            entryPage.onOpen();
            getSignerContext().getHandler().setLabelText(entryPage.getHeaderIcon(),
                    "gfx/h_8_transport_pin_aendern.gif", this.lookupMessage(92000109), 500);
            entryPage.setSecSelect("SelectManageCard");
            entryPage.setBackAction(null);
            entryPage.setNextAction("TransportPin");
            entryPage.setIndex(3);
            return entryPage;
        }

        @Override
        public SecDialogPanel createChangePinDialog(String dialogId, int mode) {
            PinEntryPage changePin = new PinEntryPage(mode);
            changePin.setProcessMgr(this);
            changePin.onOpen();

            // mode comes from createView as 0 for ChangePin, 1 for UnblockPin and 2 for
            // TransportPin. Only mode 1 gets the unblock image. For example, mode 2 gives
            // h_7_pin_aendern.gif, message 81000277 and index 3, while mode 0 gives the same
            // image, message 92000110 and index 2.
            boolean isUnblock = mode == 1;
            boolean isTransport = mode == 2;

            getSignerContext().getHandler().setLabelText(changePin.getHeaderIcon(),
                    isUnblock ? "gfx/h_16_pin_entsperren.gif" : "gfx/h_7_pin_aendern.gif",
                    lookupMessage(isUnblock ? 92000111 : isTransport ? 81000277 : 92000110), 500);
            changePin.setSecSelect("SelectManageCard");
            changePin.setBackAction(null);
            changePin.setNextAction("ManageCard");
            changePin.setIndex(isTransport ? 3 : 2);
            return changePin;
        }

        // PIN Entry
        @Override
        public SecDialogPanel createPinEntryDialog(String dialogId, boolean forUnblocking) {
            PinChangePanel2 pinPanel = new PinChangePanel2(forUnblocking);
            pinPanel.setProcessMgr(this);
            pinPanel.onOpen();
            getSignerContext().getHandler().setLabelText(pinPanel.getHeaderIcon(),
                    "gfx/h_7_pin_aendern.gif", this.lookupMessage(92000110), 500);
            pinPanel.setSecSelect("SelectManageCard");
            pinPanel.setBackAction(null);
            // true leads to UnblockPin, which is createChangePinDialog mode 1; false leads to
            // ChangePin, which is mode 0. createView resolves both.
            pinPanel.setNextAction(forUnblocking ? "UnblockPin" : "ChangePin");
            pinPanel.setIndex(2) ;
            return pinPanel;
        }

        // Manage Card dialog
        @Override
        public SecDialogPanel createManageCardDialog(String dialogId) {
            CardMenuPanel cardMenu = new CardMenuPanel();
            cardMenu.setProcessMgr(this);
            cardMenu.onOpen();
            getSignerContext().getHandler().setLabelText(cardMenu.getHeaderIcon(),
                    "gfx/h_2_kartenverwaltung.gif", this.lookupMessage(92001101), 500);
            cardMenu.setSecSelect("SelectManageCard");
            cardMenu.setBackAction(null);
            // The card menu gets no index and points forward to Welcome.
            cardMenu.setNextAction("Welcome");
            return cardMenu;
        }

        @Override
        public SecDialogPanel createInitTokenDialog(String dialogId) {
            TokenInitPage init = new TokenInitPage();
            init.setProcessMgr(this);
            init.onOpen();
            getSignerContext().getHandler().setLabelText(init.getHeaderIcon(),
                    null, lookupMessage(92001700), 500);
            init.setSecSelect("SelectManageCard");
            init.setBackAction(null);
            init.setNextAction(null);
            return init;
        }

        @Override
        public SecDialogPanel createWelcomeDialog(String dialogId) {
            SmartCardSearchPanel mainPanel = new SmartCardSearchPanel();
            mainPanel.setProcessMgr(this);
            // Unlike every other method here, onOpen runs last, after the header, selection and
            // actions are set. Back leads to ManageCard and there is no next process.
            getSignerContext().getHandler().setLabelText(mainPanel.getHeaderIcon(),
                    "gfx/h_1_willkommen.gif", this.lookupMessage(92001100), 500);
            mainPanel.setSecSelect("SelectMainMenu");
            mainPanel.setBackAction("ManageCard");
            mainPanel.setNextAction(null);
            mainPanel.onOpen();
            return mainPanel;
        }

        @Override
        public SecDialogPanel createMainMenuDialog(String dialogId) {
            // The main menu and card-selection panels get only the process manager and onOpen,
            // with no header, selection, index or actions.
            AdminMenuPanel main = new AdminMenuPanel();
            main.setProcessMgr(this);
            main.onOpen();
            return main;
        }

        @Override
        public SecDialogPanel createSelectManageCardDialog(String dialogId) {
            CardVersionPanel selectCard = new CardVersionPanel();
            selectCard.setProcessMgr(this);
            selectCard.onOpen();
            return selectCard;
        }

        @Override
        public SecDialogPanel createTransportPinBlockedDialog(String dialogId) {
            // This dialog is reached through the TransportPINBlocked id, which PinChangeDialog
            // selects when the card rejects the PIN2 change with that status word. Unlike
            // createTransPinDialog, it returns to ManageCard.
            TransportPinPanel transportBlock = new TransportPinPanel();
            transportBlock.setProcessMgr(this);
            transportBlock.onOpen();
            getSignerContext().getHandler().setLabelText(transportBlock.getHeaderIcon(), "gfx/h_8_transport_pin_aendern.gif",
                    this.lookupMessage(92000109), 500);
            transportBlock.setSecSelect("SelectManageCard");
            transportBlock.setBackAction(null);
            transportBlock.setNextAction("ManageCard");
            transportBlock.setIndex(3);
            return transportBlock;
        }
}
