/*
 * A Swing wizard window that loads a stack definition XML chosen from the File menu, shows its
 * summary, license and product list, and then runs an install, uninstall or update through a
 * worker object. initComponents builds every panel, and the inner WizardMediator then stacks five
 * of them as cards inside jPanelMessage and tracks the current page index, with the Next and Back
 * buttons and both menu items routed through it. Loading a file fills the labels, the license text
 * and one checkbox per product, with indented radio buttons for its patterns, then rewinds the
 * mediator to the first page and clicks Next. XML is read into Ant project properties through
 * ExtendsXmlProperty, with common.xml from the user.dir system property read before the chosen
 * file. The chosen directory and file name are shared through the system properties user.dir and
 * user.stackxmlfile.name.
 */
package jp.calledex.installer.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.io.File;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.filechooser.FileFilter;

import jp.calledex.installer.gui.file.InputFile;
import jp.calledex.installer.gui.worker.InstallWorker;
import jp.calledex.tools.ant.taskdefs.ExtendsXmlProperty;

import org.apache.tools.ant.Project;

public class TopFrame extends javax.swing.JFrame {
	/**
	 * NEXT_BUTTON and BACK_BUTTON are quoted in the confirmation text and set as captions by
	 * updateButtonPanel; CANCEL_BUTTON also acts as a state flag, because
	 * jButtonRightActionPerformed compares the right button's caption with it to choose between
	 * stopping the worker and moving forward.
	 */
	private static final String NEXT_BUTTON = "次へ ＞";
	private static final String BACK_BUTTON = "＜ 戻る";
	private static final String CANCEL_BUTTON = "中断";

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * Created only after initComponents, because its init method places the already-built panels
	 * into jPanelMessage and touches the buttons.
	 */
	private WizardMediator mediator;
	private javax.swing.ButtonGroup buttonGroupLicense;
	private javax.swing.ButtonGroup buttonGroupMode;
    private javax.swing.JButton jButtonLeft;
    private javax.swing.JButton jButtonRight;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabelDesc;
    private javax.swing.JLabel jLabelLogo;
    private javax.swing.JLabel jLabelName;
    private javax.swing.JLabel jLabelVersion;
    private javax.swing.JMenu jMenu2;
    private javax.swing.JMenuBar jMenuBar2;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JMenuItem jMenuItem2;
    private javax.swing.JPanel jPanelButton;
    private javax.swing.JPanel jPanelCheckBox;
    private javax.swing.JPanel jPanelConfirm;
    private javax.swing.JPanel jPanelDescription;
    private javax.swing.JPanel jPanelLicense;
    private javax.swing.JPanel jPanelMessage;
    private javax.swing.JPanel jPanelResult;
    private javax.swing.JPanel jPanelSelectStack;
    private javax.swing.JProgressBar jProgressBar1;
    private javax.swing.JRadioButton jRadioInstall;
    private javax.swing.JRadioButton jRadioLicenseNg;
    private javax.swing.JRadioButton jRadioLicenseOk;
    private javax.swing.JRadioButton jRadioUninstall;
    private javax.swing.JRadioButton jRadioUpdate;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JTextArea jTextArea2;
    private javax.swing.JTextArea jTextArea3;

	/**
	 * Creates new form TopFrame
	 */
	public TopFrame() {
		// initComponents must run before the mediator exists: WizardMediator.init adds
		// jPanelSelectStack and the other content panels as cards and updateButtonPanel changes
		// button state, so with the order reversed those fields would still be null.
		initComponents();
		mediator = new WizardMediator(this);
		mediator.init();
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
    private void initComponents() {
        // Each content panel is laid out here but not added to any container; WizardMediator.init
        // later adds the five page panels to jPanelMessage as cards, replacing the placeholder
        // layout given to jPanelMessage below.
        jPanelSelectStack = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        jPanelLicense = new javax.swing.JPanel();
        jScrollPane3 = new javax.swing.JScrollPane();
        jTextArea3 = new javax.swing.JTextArea();
        jRadioLicenseOk = new javax.swing.JRadioButton();
        jRadioLicenseNg = new javax.swing.JRadioButton();
        jPanelConfirm = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jPanelResult = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTextArea2 = new javax.swing.JTextArea();
        jPanelCheckBox = new javax.swing.JPanel();
        buttonGroupMode = new javax.swing.ButtonGroup();
        buttonGroupLicense = new javax.swing.ButtonGroup();
        jPanelDescription = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabelName = new javax.swing.JLabel();
        jLabelDesc = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabelVersion = new javax.swing.JLabel();
        jLabelLogo = new javax.swing.JLabel();
        jPanelMessage = new javax.swing.JPanel();
        jPanelButton = new javax.swing.JPanel();
        jButtonLeft = new javax.swing.JButton();
        jButtonRight = new javax.swing.JButton();
        jProgressBar1 = new javax.swing.JProgressBar();
        jRadioInstall = new javax.swing.JRadioButton();
        jRadioUninstall = new javax.swing.JRadioButton();
        jRadioUpdate = new javax.swing.JRadioButton();
        jMenuBar2 = new javax.swing.JMenuBar();
        jMenu2 = new javax.swing.JMenu();
        jMenuItem1 = new javax.swing.JMenuItem();
        jMenuItem2 = new javax.swing.JMenuItem();

        jLabel3.setText("\u30E1\u30CB\u30E5\u30FC\u306E\u30D5\u30A1\u30A4\u30EB\u8AAD\u8FBC\u3088\u308A\u30B9\u30BF\u30C3\u30AF\u8A2D\u5B9A\u30D5\u30A1\u30A4\u30EB\u3092\u6307\u5B9A\u3057\u3066\u304F\u3060\u3055\u3044\u3002");

        org.jdesktop.layout.GroupLayout jPanelSelectStackLayout = new org.jdesktop.layout.GroupLayout(jPanelSelectStack);
        jPanelSelectStack.setLayout(jPanelSelectStackLayout);
        jPanelSelectStackLayout.setHorizontalGroup(
            jPanelSelectStackLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanelSelectStackLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 374, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanelSelectStackLayout.setVerticalGroup(
            jPanelSelectStackLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanelSelectStackLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel3)
                .addContainerGap(281, Short.MAX_VALUE))
        );

        // License page panel: a read-only text area for the license text, with the agree and
        // disagree radio buttons underneath.
        jPanelLicense.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "\u30E9\u30A4\u30BB\u30F3\u30B9", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("MS UI Gothic", 1, 12)));
        jTextArea3.setColumns(20);
        // Read-only, because the loader appends the license file content and the user only scrolls
        // it.
        jTextArea3.setEditable(false);
        jTextArea3.setRows(5);
        jScrollPane3.setViewportView(jTextArea3);

        // Both license buttons share one ButtonGroup, so selecting one clears the other; each
        // listener calls updateButtonPanel, which on the license page enables Next only while the
        // agree button is selected.
        buttonGroupLicense.add(jRadioLicenseOk);
        jRadioLicenseOk.setText("\u540C\u610F\u3059\u308B");
        jRadioLicenseOk.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioLicenseOk.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jRadioLicenseOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioLicenseOkActionPerformed(evt);
            }
        });

        buttonGroupLicense.add(jRadioLicenseNg);
        // Starts on the disagree button, so Next stays disabled on the license page until the user
        // agrees or the loader preselects agreement for a stack without a license.
        jRadioLicenseNg.setSelected(true);
        jRadioLicenseNg.setText("\u540C\u610F\u3057\u306A\u3044");
        jRadioLicenseNg.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioLicenseNg.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jRadioLicenseNg.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioLicenseNgActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanelLicenseLayout = new org.jdesktop.layout.GroupLayout(jPanelLicense);
        jPanelLicense.setLayout(jPanelLicenseLayout);
        jPanelLicenseLayout.setHorizontalGroup(
            jPanelLicenseLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanelLicenseLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelLicenseLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(jScrollPane3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 344, Short.MAX_VALUE)
                    .add(jPanelLicenseLayout.createSequentialGroup()
                        .add(jRadioLicenseOk)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jRadioLicenseNg)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)))
                .addContainerGap())
        );
        jPanelLicenseLayout.setVerticalGroup(
            jPanelLicenseLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanelLicenseLayout.createSequentialGroup()
                .add(jScrollPane3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 270, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanelLicenseLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jRadioLicenseOk)
                    .add(jRadioLicenseNg)))
        );

        jPanelConfirm.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "\u30D7\u30ED\u30C0\u30AF\u30C8\u306E\u78BA\u8A8D", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("MS UI Gothic", 1, 12)));
        jPanelConfirm.getAccessibleContext().setAccessibleDescription("");

        jTextArea1.setColumns(20);
        jTextArea1.setEditable(false);
        jTextArea1.setRows(5);
        jScrollPane1.setViewportView(jTextArea1);

        org.jdesktop.layout.GroupLayout jPanelConfirmLayout = new org.jdesktop.layout.GroupLayout(jPanelConfirm);
        jPanelConfirm.setLayout(jPanelConfirmLayout);
        jPanelConfirmLayout.setHorizontalGroup(
            jPanelConfirmLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanelConfirmLayout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanelConfirmLayout.setVerticalGroup(
            jPanelConfirmLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanelConfirmLayout.createSequentialGroup()
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 224, Short.MAX_VALUE)
                .addContainerGap())
        );

        jPanelResult.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "\u5B9F\u884C\u30ED\u30B0", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("MS UI Gothic", 1, 12)));
        jTextArea2.setColumns(20);
        jTextArea2.setEditable(false);
        jTextArea2.setRows(5);
        jScrollPane2.setViewportView(jTextArea2);

        org.jdesktop.layout.GroupLayout jPanelResultLayout = new org.jdesktop.layout.GroupLayout(jPanelResult);
        jPanelResult.setLayout(jPanelResultLayout);
        jPanelResultLayout.setHorizontalGroup(
            jPanelResultLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanelResultLayout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 344, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanelResultLayout.setVerticalGroup(
            jPanelResultLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanelResultLayout.createSequentialGroup()
                .add(jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 226, Short.MAX_VALUE)
                .addContainerGap())
        );

        // The GroupLayout here is only a placeholder: every file load calls removeAll and switches
        // this panel to a vertical BoxLayout before adding product checkboxes.
        jPanelCheckBox.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "\u30D7\u30ED\u30C0\u30AF\u30C8\u306E\u9078\u629E", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("MS UI Gothic", 1, 12)));
        org.jdesktop.layout.GroupLayout jPanelCheckBoxLayout = new org.jdesktop.layout.GroupLayout(jPanelCheckBox);
        jPanelCheckBox.setLayout(jPanelCheckBoxLayout);
        jPanelCheckBoxLayout.setHorizontalGroup(
            jPanelCheckBoxLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 208, Short.MAX_VALUE)
        );
        jPanelCheckBoxLayout.setVerticalGroup(
            jPanelCheckBoxLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 127, Short.MAX_VALUE)
        );

        // Closing the window ends the JVM on most pages; updateButtonPanel switches to
        // DO_NOTHING_ON_CLOSE while the execute page is showing.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("OpenStandia\u30A4\u30F3\u30B9\u30C8\u30FC\u30E9 [\u30D7\u30ED\u30C0\u30AF\u30C8\u9078\u629E]");
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        jPanelDescription.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "\u30B9\u30BF\u30C3\u30AF\u6982\u8981", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("MS UI Gothic", 1, 12)));

        jLabel1.setText("\u540D\u524D:");
        jLabel2.setText("\u8AAC\u660E:");
        jLabel5.setText("\u30D0\u30FC\u30B8\u30E7\u30F3");

        org.jdesktop.layout.GroupLayout jPanelDescriptionLayout = new org.jdesktop.layout.GroupLayout(jPanelDescription);
        jPanelDescription.setLayout(jPanelDescriptionLayout);
        jPanelDescriptionLayout.setHorizontalGroup(
            jPanelDescriptionLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanelDescriptionLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelDescriptionLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, jLabel1)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, jLabel5)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, jLabel2))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanelDescriptionLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabelName)
                    .add(jLabelDesc)
                    .add(jLabelVersion))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 204, Short.MAX_VALUE)
                .add(jLabelLogo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 153, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        jPanelDescriptionLayout.setVerticalGroup(
            jPanelDescriptionLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanelDescriptionLayout.createSequentialGroup()
                .add(jPanelDescriptionLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanelDescriptionLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(jPanelDescriptionLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jLabel1)
                            .add(jLabelName))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jPanelDescriptionLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jLabel5)
                            .add(jLabelVersion))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jPanelDescriptionLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jLabel2)
                            .add(jLabelDesc)))
                    .add(jLabelLogo, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 64, Short.MAX_VALUE))
                .addContainerGap())
        );

        // Placeholder layout for the card area; WizardMediator.init replaces it with its
        // CardLayout.
        org.jdesktop.layout.GroupLayout jPanelMessageLayout = new org.jdesktop.layout.GroupLayout(jPanelMessage);
        jPanelMessage.setLayout(jPanelMessageLayout);
        jPanelMessageLayout.setHorizontalGroup(
            jPanelMessageLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 444, Short.MAX_VALUE)
        );
        jPanelMessageLayout.setVerticalGroup(
            jPanelMessageLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 362, Short.MAX_VALUE)
        );

        // Back always goes through the mediator, which keeps the shown card and currentPageId in
        // step.
        jButtonLeft.setText("\uFF1C \u623B\u308B");
        jButtonLeft.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonLeftActionPerformed(evt);
            }
        });

        // The handler reads this button's caption at click time, so it doubles as Next or as the
        // stop control depending on the caption updateButtonPanel last set.
        jButtonRight.setText("\u6B21\u3078 \uFF1E");
        jButtonRight.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRightActionPerformed(evt);
            }
        });

        // The progress bar is shown only on the execute page; next() resets its value to 0 before
        // that page and before the confirmation page.
        jProgressBar1.setForeground(new java.awt.Color(0, 0, 102));

        org.jdesktop.layout.GroupLayout jPanelButtonLayout = new org.jdesktop.layout.GroupLayout(jPanelButton);
        jPanelButton.setLayout(jPanelButtonLayout);
        jPanelButtonLayout.setHorizontalGroup(
            jPanelButtonLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanelButtonLayout.createSequentialGroup()
                .addContainerGap()
                .add(jProgressBar1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 252, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 15, Short.MAX_VALUE)
                .add(jButtonLeft)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jButtonRight)
                .addContainerGap())
        );

        // Linking the widths keeps both buttons the same size when their captions change between
        // pages.
        jPanelButtonLayout.linkSize(new java.awt.Component[] {jButtonLeft, jButtonRight}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        jPanelButtonLayout.setVerticalGroup(
            jPanelButtonLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanelButtonLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelButtonLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jProgressBar1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jPanelButtonLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(jButtonRight)
                        .add(jButtonLeft)))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The three mode buttons share one group with install preselected; getMode maps the
        // selection to a Setup mode and getModeText uses the selected button's caption in titles
        // and messages.
        buttonGroupMode.add(jRadioInstall);
        jRadioInstall.setSelected(true);
        jRadioInstall.setText("\u30A4\u30F3\u30B9\u30C8\u30FC\u30EB");
        jRadioInstall.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioInstall.setMargin(new java.awt.Insets(0, 0, 0, 0));

        buttonGroupMode.add(jRadioUninstall);
        jRadioUninstall.setText("\u30A2\u30F3\u30A4\u30F3\u30B9\u30C8\u30FC\u30EB");
        jRadioUninstall.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioUninstall.setMargin(new java.awt.Insets(0, 0, 0, 0));

        buttonGroupMode.add(jRadioUpdate);
        jRadioUpdate.setText("\u30A2\u30C3\u30D7\u30C7\u30FC\u30C8");
        jRadioUpdate.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioUpdate.setMargin(new java.awt.Insets(0, 0, 0, 0));

        jMenu2.setText("\u30D5\u30A1\u30A4\u30EB");
        jMenuItem1.setText("\u30D5\u30A1\u30A4\u30EB\u8AAD\u8FBC");
        // The first menu item runs the stack loader; the second exits through mediator.cancel.
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });

        jMenu2.add(jMenuItem1);

        jMenuItem2.setText("\u7D42\u4E86");
        jMenuItem2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });

        jMenu2.add(jMenuItem2);

        jMenuBar2.add(jMenu2);

        setJMenuBar(jMenuBar2);

        // Vertical order of the content pane: stack description, mode radio row, the card area
        // (which absorbs spare height because its maximum is Short.MAX_VALUE), then the button
        // panel.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(10, 10, 10)
                        .add(jRadioInstall)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jRadioUninstall)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jRadioUpdate))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanelMessage, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanelButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanelDescription, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelDescription, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jRadioInstall)
                    .add(jRadioUninstall)
                    .add(jRadioUpdate))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanelMessage, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanelButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        // Sizes the frame to the preferred sizes of the laid-out components.
        pack();
    }

    /**
     * Re-evaluates the Next button; on the license page it is disabled while disagree is selected.
     */
    private void jRadioLicenseNgActionPerformed(java.awt.event.ActionEvent evt) {
    	mediator.updateButtonPanel();
    }

    /**
     * Re-evaluates the Next button; on the license page selecting agree enables it.
     */
    private void jRadioLicenseOkActionPerformed(java.awt.event.ActionEvent evt) {
    	mediator.updateButtonPanel();
    }

    private void jButtonRightActionPerformed(java.awt.event.ActionEvent evt) {
    	// Caption comparison: on the execute page updateButtonPanel sets CANCEL_BUTTON, so a click
    	// there stops the running worker instead of advancing.
    	if(jButtonRight.getText().equals(CANCEL_BUTTON)) {
    		mediator.stop();
    	}else {
    		mediator.next();
    	}
    }

    /**
     * The mediator ignores Back on the first page, so repeated clicks cannot move below page 0.
     */
    private void jButtonLeftActionPerformed(java.awt.event.ActionEvent evt) {
    	mediator.back();
    }

    /**
     * Exits the JVM immediately through System.exit, even while a worker is running.
     */
    private void jMenuItem2ActionPerformed(java.awt.event.ActionEvent evt) {
    	mediator.cancel();
    }

    /**
     * Loads a stack definition XML, rebuilds the description, license and product panels from its
     * properties, and moves the wizard to the license page; any failure while reading is rethrown
     * as a RuntimeException that names the file.
     */
    private void jMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {
    	JFileChooser chooser = new JFileChooser();
    	FileFilter[] fileFilters = new FileFilter[]{
    		new FileFilter() {
    			@Override
    			public boolean accept(File file) {
    				// Directories are accepted so the user can navigate through folders in the
    				// dialog; only names ending exactly in ".xml" are listed as files, so a case
    				// such as ".XML" is hidden under this filter.
    				return (file.getName().endsWith(".xml") || file.isDirectory());
    			}
    			@Override
    			public String getDescription() {
    				return "XMLファイル (*.xml)";
    			}
    		}
    	};

    	// ファイル・フィルタを設定する
    	for(int i=0; i<fileFilters.length; i++) {
    		// Adds the filter next to the chooser's built-in accept-all filter.
    		chooser.addChoosableFileFilter(fileFilters[i]);
    	}

    	// The dialog is modal, so the rest of the method runs only after the user closes it.
    	int ret = chooser.showOpenDialog(this);
        // Only CANCEL_OPTION returns early; other results fall through to the null check on the
        // selected file.
        if(ret == JFileChooser.CANCEL_OPTION) {
            return;
        }

        File selectFile = chooser.getSelectedFile();
        if(selectFile == null) {
        	return;
        }

        // workDir is the base for every relative path read below (logo, license file, product
        // definitions), and writing it to user.dir must happen before getStackXmlProperties,
        // because getXmlProperties locates common.xml through that property.
        String workDir = selectFile.getParentFile().getAbsolutePath();
        String selectXmlFile = selectFile.getName();
        System.setProperty("user.dir",workDir);

        // スタックxmlファイル名をグローバル変数に保持しておく
        System.setProperty("user.stackxmlfile.name",selectXmlFile);

		// Anything thrown while reading or parsing, including a missing count property or a
		// product definition without product.os, ends up here and is rethrown with the file path.
		try {
	        // A raw Map holding all Ant project properties; values are cast to String as they are
	        // read.
	        Map stackProps = getStackXmlProperties(selectFile);
	        String name = (String)stackProps.get("stack.application.name");
	        String ver = (String)stackProps.get("stack.application.ver");
	        String desc = (String)stackProps.get("stack.application.description");
	        String logo = (String)stackProps.get("stack.application.logo");
	        String licenseFile = (String)stackProps.get("stack.license.file");

	        jLabelName.setText(name);
	        jLabelVersion.setText(ver);
	        jLabelDesc.setText(desc);

	        // ロゴが設定されている場合、画面に表示
	        if(logo != null) {
	        	// The logo path is joined to workDir with "/", so a logo value "img/logo.png" with
	        	// workDir "/opt/stack" becomes "/opt/stack/img/logo.png".
	        	ImageIcon icon = new ImageIcon(workDir+"/"+logo);
	        	jLabelLogo.setIcon(icon);
	        	// Relayouts the logo label after its icon changes.
	        	jLabelLogo.validate();
	        }else {
	        	// 前に読み込んだスタックのロゴは表示しない
	        	jLabelLogo.setIcon(null);
	        }

	        // ライセンスが存在する場合、画面に表示
	        jTextArea3.setText("");
	        // The text was cleared just above so a license from an earlier load never stays; with
	        // a license present, disagree is preselected, so the user must actively agree before
	        // Next is enabled.
	        if(licenseFile != null) {
	        	InputFile file = new InputFile(workDir+"/"+licenseFile);
	        	// The license file path is again relative to workDir.
	        	StringBuilder text = file.get();

		        jTextArea3.setVisible(true);
		        jTextArea3.append(text.toString());
		        // Moves the caret to the start so the license is shown from its top rather than
		        // scrolled to the end of the appended text.
		        jTextArea3.setCaretPosition(0);
		        jTextArea3.validate();

		        // ライセンスを画面に表示した場合は、デフォルトを『同意しない』とする
		        jRadioLicenseNg.setSelected(true);
	        }else {
	        	// With no license file the text area is hidden and agreement is preselected, so
	        	// Next on the license page is enabled at once.
	        	jTextArea3.setVisible(false);

	        	// ライセンスが存在しない場合は、デフォルトを『同意する』とする
	        	jRadioLicenseOk.setSelected(true);
	        }

	        // スタックに含まれるプロダクトマップを生成
	        int productsNum = Integer.parseInt((String)stackProps.get("stack.products.product.num"));
	        // Clearing the panel drops checkboxes and pattern panels from a previous load before
	        // the new ones are added; the product count comes from stack.products.product.num, and
	        // if that key is missing parseInt throws and the catch below reports the file.
	        jPanelCheckBox.removeAll();
	        jPanelCheckBox.setLayout(new BoxLayout(jPanelCheckBox, BoxLayout.Y_AXIS));
	        for(int i=0; i<productsNum; i++) {
	        	// Product keys are 1-based: with a count of 2 the loop reads
	        	// stack.products.product.1.def and stack.products.product.2.def.
	        	String keyHead = "stack.products.product."+(i+1);
	        	String productDef = (String)stackProps.get(keyHead+".def");

	        	// product-def.xmlを読み込む
	        	File productDefFile = new File(workDir+"/"+productDef);
	        	// A missing product definition is only reported on standard output and skipped;
	        	// later products keep their own i+1 numbers, so checkbox names can have gaps.
	        	if(productDefFile.exists() == false){
	        		System.out.println(productDefFile.getAbsolutePath()+"は、存在しません。");
	        		continue;
	        	}

	        	// Each product file is read into its own fresh Project, again after common.xml.
	        	Map productProps = getProductXmlProperties(productDefFile);

	        	// Both OS names are lower-cased before isViewProduct compares them with
	        	// startsWith, so the match ignores case.
	        	String os = ((String)productProps.get("product.os")).toLowerCase();
	        	String userOS = (System.getProperty("os.name")).toLowerCase();
                // Products for another OS are left out entirely unless the downloadOnly system
                // property is true.
                if(!isViewProduct(userOS, os)) {
                    // OSが違う場合は、表示対象外
                    continue;
                }

	            String productName = (String)productProps.get("product.name");
	            // The version gets its prefix here: product.name "Foo" and product.ver "1.0" give
	            // the label "Foo Ver.1.0".
	            String productVer = " Ver."+(String)productProps.get("product.ver");
	            String productDesc = (String)productProps.get("product.description");
	            String productLabel = createProductLabel(os, productName, productVer);

	            // プロダクトのチェックボックスを追加
	            JCheckBox product = new JCheckBox();
	            // The checkbox name is the product's 1-based position in the stack, and each
	            // pattern panel below gets the same name, which ties the pattern rows to their
	            // product checkbox inside the flat component list.
	            product.setName(Integer.toString(i+1));	// チェックボックスは、スタックid
	            product.setText(productLabel);
	            product.setToolTipText(productDesc);
	            product.setAlignmentX(Component.LEFT_ALIGNMENT);
	            jPanelCheckBox.add(product);

	            // パターンのプロダクトがあれば、それもチェックボックスに追加
	            if(productProps.get("product.config.pattern.num") == null)continue;

	            int patternNum = Integer.parseInt((String)productProps.get("product.config.pattern.num"));
	            // A new ButtonGroup per product, so the patterns of one product exclude each other
	            // but not those of another product.
	            ButtonGroup pattern = new ButtonGroup();
	            for(int j=0; j<patternNum; j++) {

	            	// Pattern keys are 1-based too: with a count of 2 the loop reads
	            	// product.config.pattern.1 and its ".sub" entry, then the same for 2.
	            	String patternKey = "product.config.pattern."+(j+1);

	            	String pName = (String)productProps.get(patternKey);
	            	String sName = (String)productProps.get(patternKey+".sub");

		            // プロダクトのラジオボタンを追加
		            JRadioButton jpattern = new JRadioButton();
		            // The ".sub" value is kept as the radio button's name while the pattern value
		            // is its visible caption.
		            jpattern.setName(sName);
		            jpattern.setText(pName);
		            jpattern.setAlignmentX(Component.LEFT_ALIGNMENT);
		            pattern.add(jpattern);

		            // チェックボックスの下にスペースをあけて追加するためのパネル
		            JPanel panel = new JPanel();
		            panel.setName(Integer.toString(i+1));
		            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		            panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		            panel.add(Box.createRigidArea(new Dimension(20,0)));
		            panel.add(jpattern);
		            jPanelCheckBox.add(panel);

		            // The button count is 1 only on the first pass, so the first pattern of each
		            // product starts selected.
		            if(pattern.getButtonCount() == 1) {
		            	// デフォルトで選択
		            	pattern.setSelected(jpattern.getModel(), true);
		            }
	            }
	        }

	        // 次へボタンイベント発生（スタック選択画面からライセンス画面へ進める）
	        while(mediator.currentPageId > WizardMediator.PAGE_SELECT_STACK) {
	        	mediator.back();
	        }
	        // doClick goes through jButtonRightActionPerformed, so the caption check there still
	        // decides between next() and stop().
	        jButtonRight.doClick();

	        // Refreshes the buttons and title for the page now shown, and validate relays out the
	        // rebuilt product panel.
	        mediator.updateButtonPanel();
	        jPanelCheckBox.validate();
		} catch(Exception e) {
			// Wraps the cause and keeps the selected file's absolute path in the message.
			throw new RuntimeException("XMLファイルの読み込みに失敗しました。[" + selectFile.getAbsolutePath() + "]",e);
		}
    }

    /**
     * プロダクトを OS情報によって表示可否を判定します。
     *
     * @param userOS
     *          ユーザの OS
     * @param productOS
     *          プロダクトの OS
     * @return boolean
     *          true :【表示】 / false :【非表示】
     */
    private boolean isViewProduct(String userOS, String productOS) {
        // Returns true when the downloadOnly system property is true, otherwise only when the
        // user's OS name starts with the product's OS value; both arguments arrive lower-cased
        // from the loader.
        boolean ret = false;

        // 条件１：ダウンロードのみの場合
        boolean isDownloadOnly = Boolean.valueOf(System.getProperty("downloadOnly"));
        // Boolean.valueOf is true only for the string "true" in any case; an unset property gives
        // false.
        if(isDownloadOnly) {
            ret = true;
            return ret;
        }

        // 条件２：ユーザ環境の OS と一致する場合
        if(userOS.startsWith(productOS)) {
            ret = true;
            return ret;
        }

        return ret;
    }

    /**
     * 画面に表示するプロダクトのラベル情報を生成します。
     *
     * @param productOS
     * @param productName
     * @param productVer
     *
     * @return String
     */
    private String createProductLabel(String productOS, String productName, String productVer) {
        // In download-only mode the OS is appended so products for different systems can be told
        // apart: "Foo Ver.1.0" with OS "linux" becomes "Foo Ver.1.0 (linux)".
        String ret = productName + productVer;

        // ダウンロードのみの場合、productOS も表示
        boolean isDownloadOnly = Boolean.valueOf(System.getProperty("downloadOnly"));
        if(isDownloadOnly) {
            ret += " (" + productOS + ")";
        }

        return ret;
    }

	/**
	 * Builds and shows the frame on the Swing event dispatch thread.
	 */
	public static void main(String args[]) {
		java.awt.EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				new TopFrame().setVisible(true);
			}
		});
	}

    /** スタックxmlファイルを読み込んでプロパティを生成する */
    private Map<String, String> getStackXmlProperties(File file) {
		// The two wrappers differ only in the moreTypes string passed on to ExtendsXmlProperty.
		return getXmlProperties(file, "install-before, product, install-after, depend");
    }

    /** プロダクトのxmlファイルを読み込んでプロパティを生成する */
    private Map<String, String> getProductXmlProperties(File file) {
		// Product definitions use their own moreTypes list, otherwise read the same way as the
		// stack file.
		return getXmlProperties(file, "pattern, file, exec, arg");
    }

    private Map<String, String> getXmlProperties(File file, String moreTypes) {
		// A fresh Project per call keeps properties from earlier reads out of the result;
		// common.xml is executed first and then the given file, both with the same settings, and
		// the method returns the project's full property table.
		Project project = new Project();
		project.setName("OpenStandia");
		project.setBasedir("..");
		// common.xml is looked up in the directory the loader stored in user.dir, so it must come
		// from the same folder as the chosen stack file.
		File commonXmlFile = new File(System.getProperty("user.dir")+"/common.xml");
		ExtendsXmlProperty commonProperty = new ExtendsXmlProperty();
		commonProperty.setProject(project);
		commonProperty.setFile(commonXmlFile);
		commonProperty.setSemanticAttributes(true);
		commonProperty.setKeeproot(true);
		commonProperty.setMoreTypes(moreTypes);
		commonProperty.execute();
		ExtendsXmlProperty property = new ExtendsXmlProperty();
		property.setProject(project);
		property.setFile(file);
		property.setSemanticAttributes(true);
		property.setKeeproot(true);
		property.setMoreTypes(moreTypes);
		property.execute();
        // The returned map holds every property of this project, from both common.xml and the
        // given file.
        return project.getProperties();
    }

    /**
     * Enables or disables each button of the mode group; used so the mode can be changed only on
     * the product selection page.
     */
    private void setButtonGroupModeEnabled(boolean b) {
    	Enumeration em = buttonGroupMode.getElements();
    	while(em.hasMoreElements()) {
    		AbstractButton ab = (AbstractButton)em.nextElement();
    		ab.setEnabled(b);
    	}
    }

    /**
     * Shows or hides the whole mode radio row; it is hidden only on the stack selection page.
     */
    private void setButtonGroupModeVisible(boolean b) {
    	Enumeration em = buttonGroupMode.getElements();
    	while(em.hasMoreElements()) {
    		AbstractButton ab = (AbstractButton)em.nextElement();
    		ab.setVisible(b);
    	}
    }

    /**
     * Enables or disables the agree and disagree buttons of the license group.
     */
    private void setButtonGroupLicenseEnabled(boolean b) {
    	Enumeration em = buttonGroupLicense.getElements();
    	while(em.hasMoreElements()) {
    		AbstractButton ab = (AbstractButton)em.nextElement();
    		ab.setEnabled(b);
    	}
    }

	// ウィザード Mediator
	public class WizardMediator {
		/**
		 * Indexed by page id; only the last entry holds a %s, which getTitle fills with the
		 * selected mode's caption, while the other entries pass through String.format unchanged.
		 */
		private final String[] titles = new String[] {
				"OpenStandiaインストーラ [スタック定義ファイル選択]",
				"OpenStandiaインストーラ [ライセンス許諾]",
				"OpenStandiaインストーラ [プロダクト選択]",
				"OpenStandiaインストーラ [プロダクト確認]",
				"OpenStandiaインストーラ [%s中]"
		};

		/**
		 * Page ids double as card names in init and as indexes into titles; cards are added in
		 * this numeric order, so CardLayout next and previous keep the shown card equal to
		 * currentPageId.
		 */
		private static final int PAGE_SELECT_STACK = 0;
		private static final int PAGE_LICENSE = 1;
		private static final int PAGE_SELECT_PRODUCT = 2;
		private static final int PAGE_CONFIRM_PRODUCT = 3;
		private static final int PAGE_EXECUTE = 4;

		/**
		 * Dialog title and message used by next() when no product is checked; the %s takes the
		 * mode caption.
		 */
		private static final String MSG_INFO_TITLE = "確認";
		private static final String MSG_INFO_NOT_SELECTED_ANY_PRODUCTS = "%sするプロダクトを1つ以上選択してください。";

		/**
		 * Bounds for navigation: back() stops at startPageId and next() past endPageId exits the
		 * application.
		 */
		private final int startPageId = PAGE_SELECT_STACK;
		private final int endPageId = PAGE_EXECUTE;

		/**
		 * Also read by the outer class when a file is loaded, to rewind to the first page.
		 */
		private int currentPageId;
		private CardLayout cardLayout;
		private JFrame parent;
		/**
		 * Set when the execute page starts; stop() does nothing while it is still null.
		 */
		private InstallWorker installWorker;

		/**
		 * parent is the owning frame; it is used for dialogs, the title and the wait cursor.
		 */
		public WizardMediator(JFrame parent) {
			this.cardLayout = new CardLayout();
			this.parent = parent;
		}

		/**
		 * Must run once, after initComponents: it installs the CardLayout on jPanelMessage, adds
		 * the five page panels as cards and applies the first page's button state.
		 */
		public void init() {
		    currentPageId = startPageId;

		    // Replaces the placeholder GroupLayout; the first card added becomes the visible one.
		    TopFrame.this.jPanelMessage.setLayout(cardLayout);

			TopFrame.this.jPanelMessage.add(Integer.toString(PAGE_SELECT_STACK), TopFrame.this.jPanelSelectStack);
			TopFrame.this.jPanelMessage.add(Integer.toString(PAGE_LICENSE), TopFrame.this.jPanelLicense);
			TopFrame.this.jPanelMessage.add(Integer.toString(PAGE_SELECT_PRODUCT), TopFrame.this.jPanelCheckBox);
			TopFrame.this.jPanelMessage.add(Integer.toString(PAGE_CONFIRM_PRODUCT), TopFrame.this.jPanelConfirm);
			TopFrame.this.jPanelMessage.add(Integer.toString(PAGE_EXECUTE), TopFrame.this.jPanelResult);

			updateButtonPanel();
		}

		/** タイトルバーの文字列を取得 */
		private String getTitle() {
			// Example: on the execute page with the install button selected, the %s in the last
			// title is replaced by that button's caption.
			String modeName = getModeText();
			return String.format(titles[currentPageId], modeName);
		}

		/**
		 * Only direct JCheckBox children of the product panel count; pattern radio buttons live
		 * inside sub-panels and are never checked here, so at least one product checkbox must be
		 * ticked.
		 */
		private boolean isSelectedAnyProducts() {
			boolean ret = false;

			// プロダクト選択セクション内の、チェックボックス／ラジオボタンを検索
			Component[] list = TopFrame.this.jPanelCheckBox.getComponents();
			for(int i=0; i<list.length; i++) {
				if(list[i] instanceof JCheckBox) {
					if(((JCheckBox)list[i]).isSelected()) {
						ret = true;
						break;
					}
				}
			}

			return ret;
		}

		/** インストール中断 */
		public void stop() {
			// Returns early when no worker exists or it is already cancelled; disabling the right
			// button first keeps a second click from calling cancel again.
			if(installWorker == null || installWorker.isCancelled())return;
			TopFrame.this.jButtonRight.setEnabled(false);
			installWorker.cancel();
		}

		/** 画面クローズ */
		public void cancel() {
			// Ends the JVM with status 0; next() also calls this when moving past the last page.
			System.exit(0);
		}

		/** 次へ */
		public void next() {

		    // Three outcomes: on the product page with nothing checked a dialog is shown and the
		    // page stays; at or past the execute page the id moves beyond the end; otherwise the
		    // id and the shown card both advance one step.
		    if(currentPageId == PAGE_SELECT_PRODUCT && !isSelectedAnyProducts()) {
		    	// 1件も、選択されていない場合はメッセージダイアログを表示して、遷移しない
		    	String msg = String.format(MSG_INFO_NOT_SELECTED_ANY_PRODUCTS, getModeText());
				JOptionPane.showMessageDialog(parent,
						msg,
						MSG_INFO_TITLE,
						JOptionPane.INFORMATION_MESSAGE);
		    }else if(currentPageId >= endPageId) {
		        // インストール終了（クローズ）
		    	currentPageId = endPageId + 1;
		    }else {
			    // The id and the card must change together, or the shown panel, the title and the
			    // button state would describe different pages.
			    currentPageId = currentPageId + 1;
				cardLayout.next(TopFrame.this.jPanelMessage);
		    }

		    // 遷移先ページの準備
		    int modeId = getMode();
		    String modeText = getModeText();
		    switch(currentPageId) {
	            case PAGE_SELECT_PRODUCT :
	                // 処理なし（何もしない）
	                break;
	            // Prepares the confirmation page: the progress bar is found by scanning the button
	            // panel (the last JProgressBar found wins) and reset to 0.
	            case PAGE_CONFIRM_PRODUCT :
	            	// プログレスバーの初期化
	            	JProgressBar progressBar = null;
	            	Component[] buttonComponents = TopFrame.this.jPanelButton.getComponents();
	            	for(int i=0; i<buttonComponents.length; i++) {
	            		if(buttonComponents[i] instanceof JProgressBar) {
	            			progressBar = (JProgressBar)buttonComponents[i];
	            		}
	            	}
	            	progressBar.setValue(0);

	            	// 確認シートに選択されたプロダクトを表示
	            	Component[] components = TopFrame.this.jPanelCheckBox.getComponents();
	            	StringBuffer textArea1Text = new StringBuffer();

	            	// The header quotes the current mode caption and the NEXT_BUTTON and
	            	// BACK_BUTTON captions so the text matches the buttons on that page.
	            	textArea1Text.append("以下のプロダクトを" + modeText + "します。");
	            	textArea1Text.append("\n");
	            	textArea1Text.append("よろしければ、「").append(NEXT_BUTTON).append("」を押してください。");
	            	textArea1Text.append("\n");
	            	textArea1Text.append("修正する場合は、「").append(BACK_BUTTON).append("」を押してください。");
	            	textArea1Text.append("\n");
	            	textArea1Text.append("\n");

	            	// Lists the caption of each checked product in panel order; pattern choices
	            	// are not shown here.
	            	for(int i=0; i<components.length; i++) {
	            		if(components[i] instanceof JCheckBox) {
	    					if(((JCheckBox)components[i]).isSelected()) {
	    						String val = ((JCheckBox)components[i]).getText();
	    						textArea1Text.append(val+"\n");
	    					}
	            		}
	            	}

	            	TopFrame.this.jTextArea1.setText(textArea1Text.toString());
	                break;
	            case PAGE_EXECUTE :
	            	// Starts the execute page with an empty progress bar and a wait cursor on the
	            	// frame before the worker begins.
	            	TopFrame.this.jProgressBar1.setValue(0);

	            	// 処理待ち状態の変更
	            	Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	            	parent.setCursor(waitCursor);

	            	// インストールの実行
	            	installWorker = new InstallWorker(modeId, parent, jTextArea2,
	            												jProgressBar1,
	            												jPanelCheckBox,
	            												jPanelButton,
	            												jButtonRight);
	            	installWorker.execute();
	            	break;
	            // Reached only through the branch that moves past the execute page.
	            case PAGE_EXECUTE + 1 :
	            	// 実行ページの先へ進んだ場合は終了
	            	cancel();
	            	break;
            	default :
		    }

			updateButtonPanel();
		}

		/** 戻る */
		public void back() {
		    // Below startPageId nothing moves, but the button state is still refreshed.
		    if(currentPageId > startPageId) {
			    currentPageId = currentPageId - 1;
				cardLayout.previous(TopFrame.this.jPanelMessage);
		    }

			updateButtonPanel();
		}

		/** 操作ボタンのパネル（戻る、次へ、進捗バー）の表示状態更新 */
		public void updateButtonPanel()  {
		    // Each page sets the close operation, the File menu, the description panel, the mode
		    // row, the progress bar and both buttons, then the window title from getTitle.
		    String title = "";

			switch(currentPageId) {
	            case PAGE_SELECT_STACK :
	            	// スタック選択画面

	            	TopFrame.this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);	// [×]ボタン有効

	    			// Files can be loaded only on this page and on the product selection page.
	    			TopFrame.this.jMenu2.setEnabled(true);			// [ファイル]メニュー有効
	            	TopFrame.this.jPanelDescription.setVisible(false);// スタック概要セクションの非表示
	    			TopFrame.this.setButtonGroupModeVisible(false);	// ラジオボタン（インストール／アンインストール／アップデート）の非表示
	    			TopFrame.this.jProgressBar1.setVisible(false);	// プログレスバーの非表示

	    			TopFrame.this.jButtonLeft.setVisible(false);	// 「＜　戻る」ボタン非表示
	    			TopFrame.this.jButtonRight.setVisible(false);	// 「次へ　＞」／「中断」ボタン非表示
	    			// Re-enables the right button, which stop() may have disabled, before a new
	    			// run of the wizard.
	    			TopFrame.this.jButtonRight.setEnabled(true);

	                title = getTitle();
	            	break;

	            case PAGE_LICENSE :
	                // ライセンス本文画面
	            	String stackXmlFileName = System.getProperty("user.stackxmlfile.name");

	            	TopFrame.this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);	// [×]ボタン有効

	    			TopFrame.this.jMenu2.setEnabled(false);			// [ファイル]メニュー無効
	    			TopFrame.this.jPanelDescription.setVisible(true);// スタック概要セクションの表示
	    			TopFrame.this.setButtonGroupModeVisible(true);	// ラジオボタン（インストール／アンインストール／アップデート）の表示
	    			TopFrame.this.setButtonGroupModeEnabled(false);	// ラジオボタンの有効／無効
	    			// The license buttons are enabled only once a stack file has been loaded,
	    			// which the loader marks by setting user.stackxmlfile.name.
	    			if(stackXmlFileName == null) {
	    				TopFrame.this.setButtonGroupLicenseEnabled(false);
		    		}else {
		    			TopFrame.this.setButtonGroupLicenseEnabled(true);
		    		}
	    			TopFrame.this.jProgressBar1.setVisible(false);	// プログレスバーの非表示

	    			TopFrame.this.jButtonLeft.setVisible(true);		// 「＜　戻る」ボタン表示
	    			TopFrame.this.jButtonRight.setVisible(true);	// 「次へ　＞」／「中断」ボタン表示
		    		// Next follows the license choice: enabled when agree is selected, disabled
		    		// otherwise.
		    		if(TopFrame.this.jRadioLicenseOk.isSelected()) {
		    			TopFrame.this.jButtonRight.setEnabled(true);
		    		}else {
		    			TopFrame.this.jButtonRight.setEnabled(false);
		    		}
		    		TopFrame.this.jButtonRight.setText(NEXT_BUTTON);

	                title = getTitle();
	            	break;

	            // The mode can be changed only on this page; the File menu is enabled again so
	            // another stack can be loaded.
	            case PAGE_SELECT_PRODUCT :
	                // プロダクト選択画面

	            	TopFrame.this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);	// [×]ボタン有効

	    			TopFrame.this.jMenu2.setEnabled(true);			// [ファイル]メニュー有効
	    			TopFrame.this.jPanelDescription.setVisible(true);// スタック概要セクションの表示
	    			TopFrame.this.setButtonGroupModeVisible(true);	// ラジオボタン（インストール／アンインストール／アップデート）の表示
	    			TopFrame.this.setButtonGroupModeEnabled(true);	// ラジオボタンの有効／無効
	    			TopFrame.this.setButtonGroupLicenseEnabled(true);	// ラジオボタン（同意する／同意しない）の有効／無効
	    			TopFrame.this.jProgressBar1.setVisible(false);	// プログレスバーの非表示

	    			TopFrame.this.jButtonLeft.setVisible(true);		// 「＜　戻る」ボタン表示
	    			TopFrame.this.jButtonLeft.setText(BACK_BUTTON);
	    			TopFrame.this.jButtonRight.setVisible(true);	// 「次へ　＞」／「中断」ボタン表示
	    			TopFrame.this.jButtonRight.setText(NEXT_BUTTON);

	                title = getTitle();
	            	break;

	            // The mode is locked so the confirmation text and the worker use the same mode.
	            case PAGE_CONFIRM_PRODUCT :
	                // プロダクト確認画面

	            	TopFrame.this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);	// [×]ボタン有効

	    			TopFrame.this.jMenu2.setEnabled(false);			// [ファイル]メニュー無効
	    			TopFrame.this.jPanelDescription.setVisible(true);// スタック概要セクションの表示
	    			TopFrame.this.setButtonGroupModeVisible(true);	// ラジオボタン（インストール／アンインストール／アップデート）の表示
	    			TopFrame.this.setButtonGroupModeEnabled(false);	// ラジオボタンの有効／無効
	    			TopFrame.this.jProgressBar1.setVisible(false);	// プログレスバーの非表示

	    			TopFrame.this.jButtonLeft.setVisible(true);		// 「＜　戻る」ボタン表示
	    			TopFrame.this.jButtonLeft.setText(BACK_BUTTON);
	    			TopFrame.this.jButtonRight.setVisible(true);	// 「次へ　＞」／「中断」ボタン表示
	    			TopFrame.this.jButtonRight.setText(NEXT_BUTTON);

	                title = getTitle();
	            	break;

	            case PAGE_EXECUTE :
	                // プロダクト実行画面

	            	TopFrame.this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);	// [×]ボタン無効

	    			TopFrame.this.jMenu2.setEnabled(false);			// [ファイル]メニュー無効
	    			TopFrame.this.jPanelDescription.setVisible(true);// スタック概要セクションの表示
	    			TopFrame.this.setButtonGroupModeVisible(true);	// ラジオボタン（インストール／アンインストール／アップデート）の表示
	    			TopFrame.this.setButtonGroupModeEnabled(false);	// ラジオボタンの有効／無効
	    			TopFrame.this.jProgressBar1.setVisible(true);	// プログレスバーの表示

	    			TopFrame.this.jButtonLeft.setVisible(false);	// 「＜　戻る」ボタン非表示
	    			TopFrame.this.jButtonRight.setVisible(true);	// 「次へ　＞」／「中断」ボタン表示
	    			// This caption makes jButtonRightActionPerformed call stop() instead of
	    			// next().
	    			TopFrame.this.jButtonRight.setText(CANCEL_BUTTON);

	                title = getTitle();
	            	break;
	            // Any other page id only updates the title.
	            default :
	                title = getTitle();
		    }
			parent.setTitle(title);
		}

		/** インストールモード取得 */
		private int getMode() {
			// Maps the selected mode button to a Setup constant; when none is selected the result
			// falls back to MODE_INSTALL.
			int ret = -1;

			if(TopFrame.this.jRadioInstall.isSelected()) {
				ret = Setup.MODE_INSTALL;	// インストール
			}else if(TopFrame.this.jRadioUninstall.isSelected()) {
				ret = Setup.MODE_UNINSTALL;	// アンインストール
			}else if(TopFrame.this.jRadioUpdate.isSelected()) {
				ret = Setup.MODE_UPDATE;	// アップデート
			}else {
				ret = Setup.MODE_INSTALL;
			}

			return ret;
		}

		/** 選択されたモードに対し、モード名をテキストで取得 */
		private String getModeText() {

			// Returns the caption of the selected mode button, or "UnKnown" when none is selected;
			// it fills the %s in titles and messages.
			String ret = "UnKnown";

			Enumeration em = TopFrame.this.buttonGroupMode.getElements();
			while(em.hasMoreElements()) {
				AbstractButton ab = (AbstractButton)em.nextElement();
				if(ab.isSelected()) {
					ret = ab.getText();
					break;
				}
			}

			return ret;
		}
	}
}
