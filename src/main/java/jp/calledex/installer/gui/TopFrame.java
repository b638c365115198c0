/*
 * Runs a Swing wizard that loads a stack definition XML, shows its name, version, description,
 * logo and license, and then lists the products that can be installed, uninstalled or updated on
 * this machine as checkboxes. Control starts at the File menu or the defaultStackXml property and
 * goes through readStackXml, which fills the widgets, builds the product list and then clicks the
 * right button to move into the wizard. The inner WizardMediator keeps the current page index in
 * step with a CardLayout, and updateButtonPanel makes the controls match that page after every
 * move. The system properties user.dir and user.stackxmlfile.name pass the loaded file from
 * readStackXml to reloadStackXml, which rebuilds the list when the mode radio changes. Per-product
 * visibility is kept in viewProductCache for each mode, so a mode switch reuses earlier inventory
 * and dependency checks.
 */
package jp.calledex.installer.gui;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

import jp.calledex.installer.gui.cache.ViewProductCache;
import jp.calledex.installer.gui.cache.impl.ViewProductCacheImpl;
import jp.calledex.installer.gui.command.CheckExecuteCmd;
import jp.calledex.installer.gui.file.InputFile;
import jp.calledex.installer.gui.worker.InstallWorker;
import jp.calledex.installer.tools.inventory.AbstractInventory;
import jp.calledex.installer.tools.inventory.CheckApplication;
import jp.calledex.installer.tools.inventory.CheckProduct;
import jp.calledex.installer.util.LogUtil;
import jp.calledex.installer.util.OpenStandiaXmlFile;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * The frame owns every widget, the mediator and the shared wizard state: the visibility cache, the
 * inventory directory, the mode lock flags and the background color. Every method here runs on the
 * Swing event thread or inside the constructor, and all of them update the widgets directly.
 */
public class TopFrame extends javax.swing.JFrame {

    private static final long serialVersionUID = 1L;
    /**
     * These three labels are also used as state. jButtonRightActionPerformed compares the right
     * button's text with CANCEL_BUTTON to choose between stop and next, so a change to a label's
     * text must be made in the constant. NEXT_BUTTON and BACK_BUTTON hold the same text as the
     * literals set on the buttons in initComponents.
     */
    private static final String NEXT_BUTTON = "\u6b21\u3078 \uff1e";
    private static final String BACK_BUTTON = "\uff1c \u623b\u308b";
    private static final String CANCEL_BUTTON = "\u4e2d\u65ad";

    /**
     * The cache maps a mode and a product number to a show/hide flag. It is cleared only on a
     * first load, so entries made for one mode stay valid while the user switches between modes on
     * the same stack file.
     */
    private ViewProductCache viewProductCache;
    // インベントリディレクトリ
    private String inventoryDir;
    // インストールモード無効化
    private boolean lockedDisableInstall;
    // アンインストールモード無効化
    private boolean lockedDisableUninstall;
    // アップデートモード無効化
    private boolean lockedDisableUpdate;

    /**
     * cancel prints this to stderr when the execution log cannot be written, and then exits
     * anyway.
     */
    private static final String WARN_MSG_FAIL_OUTPUT_LOG = "\u30ed\u30b0\u30d5\u30a1\u30a4\u30eb\u306e\u51fa\u529b\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002";
    /** Creates new form TopFrame */
    public TopFrame() {
        // The widgets must exist before the mediator adds the page panels to jPanelMessage, and
        // before readDefaultStackXml fills them in.
        initComponents();

        // 画面の中央に表示する
        this.setLocationRelativeTo(null);

        // Wizardの遷移を制御する
        mediator = new WizardMediator(this);
        // init has to run before readDefaultStackXml, because a successful default load clicks
        // Next. That click needs the CardLayout installed and the page index at the first page.
        mediator.init();

        // 画面サイズ 横650   縦450
        this.setSize(650, 450);

        // 背景色
        backgroundColor = new Color(247, 249, 243);
        // readStackXml reuses this color for the product list panel, so it must be set before the
        // default stack XML is read below.
        this.getContentPane().setBackground(backgroundColor);

        // 画面に表示するプロダクトを制御するキャッシュ
        viewProductCache = new ViewProductCacheImpl();
        // inventoryDir stays null until a stack file has been read. cancel passes whatever value
        // it holds to the log writer.
        inventoryDir = null;

        // setButtonGroupModeEnabled reads these flags after it enables the mode radios, so a flag
        // set to true keeps its radio disabled even on the product selection page.
        lockedDisableInstall = false;
        lockedDisableUninstall = false;
        lockedDisableUpdate = false;
        // システムプロパティにdefaultStackXmlの設定があれば、そのファイルをデフォルト表示する
        readDefaultStackXml();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // The page panels created here (stack selection, license, confirm, result and product
        // checkboxes) get no place in the content pane in this method. mediator.init later adds
        // each one as a card inside jPanelMessage.
        jPanelSelectStack = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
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
        jScrollPane4 = new javax.swing.JScrollPane();
        jPanelInCheckBox = new javax.swing.JPanel();
        buttonGroupMode = new javax.swing.ButtonGroup();
        buttonGroupLicense = new javax.swing.ButtonGroup();
        jPanelDescription = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabelName = new javax.swing.JLabel();
        jLabelDesc = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabelVersion = new javax.swing.JLabel();
        jPanelMessage = new javax.swing.JPanel();
        jRadioInstall = new javax.swing.JRadioButton();
        jRadioUninstall = new javax.swing.JRadioButton();
        jLabelLogo = new javax.swing.JLabel();
        jRadioUpdate = new javax.swing.JRadioButton();
        jPanelButton = new javax.swing.JPanel();
        jButtonLeft = new javax.swing.JButton();
        jButtonRight = new javax.swing.JButton();
        jProgressBar1 = new javax.swing.JProgressBar();
        jMenuBar2 = new javax.swing.JMenuBar();
        jMenu2 = new javax.swing.JMenu();
        jMenuItem1 = new javax.swing.JMenuItem();
        jMenuItem2 = new javax.swing.JMenuItem();

        // First card. It holds only two static labels, because on this page the only usable
        // control is the File menu.
        jPanelSelectStack.setOpaque(false);
        jLabel3.setText("\u30e1\u30cb\u30e5\u30fc\u306e\u30d5\u30a1\u30a4\u30eb\u8aad\u8fbc\u3088\u308a");

        jLabel4.setText("\u30b9\u30bf\u30c3\u30af\u8a2d\u5b9a\u30d5\u30a1\u30a4\u30eb\u3092\u6307\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044\u3002");

        final GroupLayout jPanelSelectStackLayout = new GroupLayout(jPanelSelectStack);
        jPanelSelectStack.setLayout(jPanelSelectStackLayout);
        jPanelSelectStackLayout.setHorizontalGroup(
            jPanelSelectStackLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelSelectStackLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelSelectStackLayout.createParallelGroup(GroupLayout.LEADING)
                .add(jLabel3)
                .add(jLabel4))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelSelectStackLayout.setVerticalGroup(
            jPanelSelectStackLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelSelectStackLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel3)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel4)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // License card. readStackXml replaces the text of jTextArea3 with the license file, or
        // hides the area when the stack names no license.
        jPanelLicense.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "\u30e9\u30a4\u30bb\u30f3\u30b9", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("MS UI Gothic", 1, 12)));
        jPanelLicense.setOpaque(false);
        jScrollPane3.setOpaque(false);
        jTextArea3.setColumns(20);
        jTextArea3.setEditable(false);
        jTextArea3.setRows(5);
        jScrollPane3.setViewportView(jTextArea3);

        // The two license radios share one group, so exactly one is selected. Both handlers call
        // updateButtonPanel, which enables Next on the license page only while the OK radio is
        // selected.
        buttonGroupLicense.add(jRadioLicenseOk);
        jRadioLicenseOk.setText("\u540c\u610f\u3059\u308b");
        jRadioLicenseOk.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioLicenseOk.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jRadioLicenseOk.setOpaque(false);
        jRadioLicenseOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioLicenseOkActionPerformed(evt);
            }
        });

        buttonGroupLicense.add(jRadioLicenseNg);
        // Starting with the not-agree radio selected keeps Next disabled until the user agrees, or
        // until readStackXml selects agree because the stack has no license.
        jRadioLicenseNg.setSelected(true);
        jRadioLicenseNg.setText("\u540c\u610f\u3057\u306a\u3044");
        jRadioLicenseNg.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioLicenseNg.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jRadioLicenseNg.setOpaque(false);
        jRadioLicenseNg.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioLicenseNgActionPerformed(evt);
            }
        });

        final GroupLayout jPanelLicenseLayout = new GroupLayout(jPanelLicense);
        jPanelLicense.setLayout(jPanelLicenseLayout);
        jPanelLicenseLayout.setHorizontalGroup(
            jPanelLicenseLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanelLicenseLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelLicenseLayout.createParallelGroup(GroupLayout.TRAILING)
                .add(jScrollPane3, GroupLayout.DEFAULT_SIZE, 174, Short.MAX_VALUE)
                .add(jPanelLicenseLayout.createSequentialGroup()
                .add(jRadioLicenseOk)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jRadioLicenseNg)
                .addPreferredGap(LayoutStyle.RELATED)))
                .addContainerGap())
        );
        jPanelLicenseLayout.setVerticalGroup(
            jPanelLicenseLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanelLicenseLayout.createSequentialGroup()
                .add(jScrollPane3, GroupLayout.DEFAULT_SIZE, 270, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelLicenseLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(jRadioLicenseOk)
                .add(jRadioLicenseNg)))
        );

        // Confirm card. next() writes the list of checked products into jTextArea1 each time this
        // page is reached.
        jPanelConfirm.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "\u30d7\u30ed\u30c0\u30af\u30c8\u306e\u78ba\u8a8d", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("MS UI Gothic", 1, 12)));
        jPanelConfirm.setOpaque(false);
        jPanelConfirm.getAccessibleContext().setAccessibleDescription("");
        jScrollPane1.setOpaque(false);
        jTextArea1.setColumns(20);
        jTextArea1.setEditable(false);
        jTextArea1.setRows(5);
        jScrollPane1.setViewportView(jTextArea1);

        final GroupLayout jPanelConfirmLayout = new GroupLayout(jPanelConfirm);
        jPanelConfirm.setLayout(jPanelConfirmLayout);
        jPanelConfirmLayout.setHorizontalGroup(
            jPanelConfirmLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelConfirmLayout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 153, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanelConfirmLayout.setVerticalGroup(
            jPanelConfirmLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelConfirmLayout.createSequentialGroup()
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 224, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Result card. jTextArea2 is handed to InstallWorker as its output area, and cancel reads
        // it back to write the execution log.
        jPanelResult.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "\u5b9f\u884c\u30ed\u30b0", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("MS UI Gothic", 1, 12)));
        jPanelResult.setOpaque(false);
        jScrollPane2.setOpaque(false);
        jTextArea2.setColumns(20);
        jTextArea2.setEditable(false);
        jTextArea2.setRows(5);
        jScrollPane2.setViewportView(jTextArea2);

        final GroupLayout jPanelResultLayout = new GroupLayout(jPanelResult);
        jPanelResult.setLayout(jPanelResultLayout);
        jPanelResultLayout.setHorizontalGroup(
            jPanelResultLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelResultLayout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane2, GroupLayout.DEFAULT_SIZE, 113, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanelResultLayout.setVerticalGroup(
            jPanelResultLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelResultLayout.createSequentialGroup()
                .add(jScrollPane2, GroupLayout.DEFAULT_SIZE, 226, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Product selection card. Its scroll pane wraps jPanelInCheckBox, which readStackXml
        // refills with checkboxes and configuration radios on every load.
        jPanelCheckBox.setOpaque(false);
        jScrollPane4.setBorder(javax.swing.BorderFactory.createTitledBorder("\u30d7\u30ed\u30c0\u30af\u30c8\u306e\u9078\u629e"));
        jScrollPane4.setOpaque(false);
        jPanelInCheckBox.setOpaque(false);

        // These fixed placeholder sizes only hold until readStackXml swaps this GroupLayout for a
        // vertical BoxLayout.
        final GroupLayout jPanelInCheckBoxLayout = new GroupLayout(jPanelInCheckBox);
        jPanelInCheckBox.setLayout(jPanelInCheckBoxLayout);
        jPanelInCheckBoxLayout.setHorizontalGroup(
            jPanelInCheckBoxLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 208, Short.MAX_VALUE)
        );
        jPanelInCheckBoxLayout.setVerticalGroup(
            jPanelInCheckBoxLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 127, Short.MAX_VALUE)
        );

        jScrollPane4.setViewportView(jPanelInCheckBox);

        final GroupLayout jPanelCheckBoxLayout = new GroupLayout(jPanelCheckBox);
        jPanelCheckBox.setLayout(jPanelCheckBoxLayout);
        jPanelCheckBoxLayout.setHorizontalGroup(
            jPanelCheckBoxLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jScrollPane4, GroupLayout.DEFAULT_SIZE, 140, Short.MAX_VALUE)
        );
        jPanelCheckBoxLayout.setVerticalGroup(
            jPanelCheckBoxLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jScrollPane4, GroupLayout.DEFAULT_SIZE, 152, Short.MAX_VALUE)
        );

        // EXIT_ON_CLOSE is the default here. updateButtonPanel switches to DO_NOTHING_ON_CLOSE
        // only on the execution page and restores EXIT_ON_CLOSE on every other page.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("OpenStandia\u30a4\u30f3\u30b9\u30c8\u30fc\u30e9 [\u30d7\u30ed\u30c0\u30af\u30c8\u9078\u629e]");
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        // Stack summary panel. jLabelName, jLabelVersion and jLabelDesc are filled from the stack
        // XML, and the panel is hidden on the first page.
        jPanelDescription.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "\u30b9\u30bf\u30c3\u30af\u306e\u6982\u8981", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("MS UI Gothic", 1, 12)));
        jPanelDescription.setOpaque(false);
        jLabel1.setText("\u540d\u524d:");

        jLabel2.setText("\u8aac\u660e:");

        jLabel5.setText("\u30d0\u30fc\u30b8\u30e7\u30f3:");

        final GroupLayout jPanelDescriptionLayout = new GroupLayout(jPanelDescription);
        jPanelDescription.setLayout(jPanelDescriptionLayout);
        jPanelDescriptionLayout.setHorizontalGroup(
            jPanelDescriptionLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelDescriptionLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelDescriptionLayout.createParallelGroup(GroupLayout.LEADING)
                .add(GroupLayout.TRAILING, jLabel1)
                .add(GroupLayout.TRAILING, jLabel5)
                .add(GroupLayout.TRAILING, jLabel2))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDescriptionLayout.createParallelGroup(GroupLayout.LEADING)
                .add(jLabelName)
                .add(jLabelDesc)
                .add(jLabelVersion))
                .addContainerGap(259, Short.MAX_VALUE))
        );
        jPanelDescriptionLayout.setVerticalGroup(
            jPanelDescriptionLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelDescriptionLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelDescriptionLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(jLabel1)
                .add(jLabelName))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDescriptionLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(jLabel5)
                .add(jLabelVersion))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDescriptionLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(jLabel2)
                .add(jLabelDesc))
                .addContainerGap(13, Short.MAX_VALUE))
        );

        // jPanelMessage is the card container. mediator.init replaces this placeholder GroupLayout
        // with the CardLayout, so the sizes here only matter until then.
        jPanelMessage.setOpaque(false);
        final GroupLayout jPanelMessageLayout = new GroupLayout(jPanelMessage);
        jPanelMessage.setLayout(jPanelMessageLayout);
        jPanelMessageLayout.setHorizontalGroup(
            jPanelMessageLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 336, Short.MAX_VALUE)
        );
        jPanelMessageLayout.setVerticalGroup(
            jPanelMessageLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 217, Short.MAX_VALUE)
        );

        // The mode radios share buttonGroupMode. Install starts selected, getMode and getModeText
        // read the selection, and each radio's handler reloads the stack file so the product list
        // matches the new mode.
        buttonGroupMode.add(jRadioInstall);
        jRadioInstall.setSelected(true);
        jRadioInstall.setText("\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb");
        jRadioInstall.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioInstall.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jRadioInstall.setOpaque(false);
        jRadioInstall.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioInstallActionPerformed(evt);
            }
        });

        buttonGroupMode.add(jRadioUninstall);
        jRadioUninstall.setText("\u30a2\u30f3\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb");
        jRadioUninstall.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioUninstall.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jRadioUninstall.setOpaque(false);
        jRadioUninstall.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioUninstallActionPerformed(evt);
            }
        });

        // The logo icon is loaded from the stack's logo path. updateButtonPanel clears it on the
        // first page.
        jLabelLogo.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelLogo.setHorizontalTextPosition(SwingConstants.CENTER);
        buttonGroupMode.add(jRadioUpdate);
        jRadioUpdate.setText("\u30a2\u30c3\u30d7\u30c7\u30fc\u30c8");
        jRadioUpdate.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioUpdate.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jRadioUpdate.setOpaque(false);
        jRadioUpdate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioUpdateActionPerformed(evt);
            }
        });

        // jPanelButton and jButtonRight are also passed to InstallWorker, so the worker can change
        // them while it runs.
        jPanelButton.setOpaque(false);
        jButtonLeft.setText("\uff1c \u623b\u308b");
        jButtonLeft.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonLeftActionPerformed(evt);
            }
        });

        jButtonRight.setText("\u6b21\u3078 \uff1e");
        jButtonRight.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRightActionPerformed(evt);
            }
        });

        // The progress bar is shown only on the execution page. next() sets it back to zero on the
        // confirm and execution pages.
        jProgressBar1.setForeground(new java.awt.Color(0, 0, 102));
        final GroupLayout jPanelButtonLayout = new GroupLayout(jPanelButton);
        jPanelButton.setLayout(jPanelButtonLayout);
        jPanelButtonLayout.setHorizontalGroup(
            jPanelButtonLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanelButtonLayout.createSequentialGroup()
                .addContainerGap()
                .add(jProgressBar1, GroupLayout.PREFERRED_SIZE, 159, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, 14, Short.MAX_VALUE)
                .add(jButtonLeft)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jButtonRight))
        );
        jPanelButtonLayout.setVerticalGroup(
            jPanelButtonLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelButtonLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelButtonLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(jButtonRight)
                .add(jButtonLeft))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .add(GroupLayout.TRAILING, jPanelButtonLayout.createSequentialGroup()
                .addContainerGap(17, Short.MAX_VALUE)
                .add(jProgressBar1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        // Menu with file load (jMenuItem1) and exit (jMenuItem2). updateButtonPanel enables the
        // whole menu only on the stack selection page, so a new stack can only be loaded from
        // there.
        jMenuBar2.setOpaque(false);
        jMenu2.setText("\u30d5\u30a1\u30a4\u30eb");
        jMenu2.setOpaque(false);
        jMenuItem1.setText("\u30d5\u30a1\u30a4\u30eb\u8aad\u8fbc");
        jMenuItem1.setOpaque(false);
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });

        jMenu2.add(jMenuItem1);

        jMenuItem2.setText("\u7d42\u4e86");
        jMenuItem2.setOpaque(false);
        jMenuItem2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });

        jMenu2.add(jMenuItem2);

        jMenuBar2.add(jMenu2);

        setJMenuBar(jMenuBar2);

        // Content pane layout: the logo sits at the left, 250 wide and 400 high. The right column
        // holds, from top to bottom, the stack summary, the three mode radios, the card area and
        // the button row.
        final GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(jLabelLogo, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                .add(GroupLayout.LEADING, layout.createSequentialGroup()
                .add(10, 10, 10)
                .add(jRadioInstall)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jRadioUninstall)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jRadioUpdate))
                .add(GroupLayout.LEADING, jPanelMessage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jPanelButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(GroupLayout.LEADING, jPanelDescription, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(jPanelDescription, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                .add(jRadioInstall)
                .add(jRadioUninstall)
                .add(jRadioUpdate))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelMessage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
            .add(jLabelLogo, GroupLayout.PREFERRED_SIZE, 400, GroupLayout.PREFERRED_SIZE)
        );
        // pack sets a preferred size, but the constructor then calls setSize(650, 450), which
        // overrides it.
        pack();
    }//GEN-END:initComponents

    /**
     * Each mode radio handler reloads the current stack file with the reload flag set. The cache
     * survives, and the product list is rebuilt for the mode that is now selected. These radios
     * are enabled only on the product selection page.
     */
    private void jRadioUpdateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioUpdateActionPerformed
        mediator.reloadStackXml();
    }//GEN-LAST:event_jRadioUpdateActionPerformed

    private void jRadioUninstallActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioUninstallActionPerformed
        mediator.reloadStackXml();
    }//GEN-LAST:event_jRadioUninstallActionPerformed

    private void jRadioInstallActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioInstallActionPerformed
        mediator.reloadStackXml();
    }//GEN-LAST:event_jRadioInstallActionPerformed

    /**
     * Keeps the Next button in step with the license choice while the license page is shown.
     */
    private void jRadioLicenseNgActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioLicenseNgActionPerformed
        // 「同意する」「同意しない」のラジオボタンのボタンパネル更新
        mediator.updateButtonPanel();
    }//GEN-LAST:event_jRadioLicenseNgActionPerformed

    private void jRadioLicenseOkActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioLicenseOkActionPerformed
        // 「同意する」「同意しない」のラジオボタンのボタンパネル更新
        mediator.updateButtonPanel();
    }//GEN-LAST:event_jRadioLicenseOkActionPerformed

    /**
     * The same button means Next on most pages and Cancel on the execution page. The choice is
     * made by comparing its current text with CANCEL_BUTTON.
     */
    private void jButtonRightActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonRightActionPerformed
        // 中断が押下された場合は、中断する
        if (jButtonRight.getText().equals(CANCEL_BUTTON)) {
            mediator.stop();
        } else {
            mediator.next();    // 次へを押下された場合は、次へ
        }
    }//GEN-LAST:event_jButtonRightActionPerformed

    /**
     * back does nothing on the first page apart from refreshing the buttons.
     */
    private void jButtonLeftActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonLeftActionPerformed
        mediator.back();
    }//GEN-LAST:event_jButtonLeftActionPerformed

    /**
     * Exit from the menu goes through cancel, so the execution log is written before the JVM
     * stops.
     */
    private void jMenuItem2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItem2ActionPerformed
        mediator.cancel();
    }//GEN-LAST:event_jMenuItem2ActionPerformed

    /**
     * The chooser opens in user.dir. After a successful load, readStackXml has pointed that
     * property at the last stack file's folder.
     */
    private void jMenuItem1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItem1ActionPerformed
        final String startupDir = System.getProperty("user.dir");
        JFileChooser fileChooser = new JFileChooser(startupDir);
        // The filter accepts directories, so the user can browse into folders, and names ending in
        // ".xml". The check is case-sensitive, so a file ending in ".XML" is hidden.
        final FileFilter[] filters = new FileFilter[] {
            new FileFilter() {
                    @Override
                      public boolean accept(File f) {
                        return f.getName().endsWith(".xml") || f.isDirectory();
                    }
                    @Override
                      public String getDescription() {
                        return "XML\u30d5\u30a1\u30a4\u30eb (*.xml)";
                    }
                }
        };

        for (int i = 0; i < filters.length; i++) {
            fileChooser.addChoosableFileFilter(filters[i]);
        }
        // A dialog that ends any way other than cancel falls through to the null check below, so
        // reading starts only when a file was really chosen.
        int returnValue = fileChooser.showOpenDialog(this);
        if (returnValue == JFileChooser.CANCEL_OPTION) {
            return;
        }
        File selectedFile = fileChooser.getSelectedFile();
        if (selectedFile == null) {
            return;
        }
        // Loading from the menu always counts as a first load, so it clears the cache, picks the
        // mode from the inventory and advances to the license page.
        readStackXml(selectedFile);
    }//GEN-LAST:event_jMenuItem1ActionPerformed

    /**
     * スタック定義XMLファイルをJFrameに読み込む
     * @param file
     */
    private void readStackXml(File file) {
        // Passing false marks a first load. See the reload flag checks in the two-argument version
        // for what this changes.
        readStackXml(file, false);
    }

    /**
     * スタック定義XMLファイルをJFrameに読み込む
     * @param file
     * @param reloadedXmlFile
     */
    private synchronized void readStackXml(File file, boolean reloadedXmlFile) {
        // 「user.dir」には、スタック定義XMLファイルの親ディレクトリの絶対パスを指定する
        String stackBaseDir = file.getParentFile().getAbsolutePath();

        // user.stackxmlfile.name物理名は、上記のstackBaseDirからの相対パス
        final String stackXmlFileName = file.getName();
        // システムプロパティに格納する
        System.setProperty("user.dir", stackBaseDir);
        // reloadStackXml rebuilds the file path from these two properties, and updateButtonPanel
        // checks the name property on the license page. They are set before the try block, so they
        // keep the new values even when the read below fails. The file must have a parent path, or
        // getParentFile yields null before this point.
        System.setProperty("user.stackxmlfile.name", stackXmlFileName);

        // Any failure inside this block is wrapped in a RuntimeException that carries the file's
        // absolute path.
        try {
            // 初回読込時は、表示キャッシュとインベントリディレクトリをリセット
            if (!reloadedXmlFile) {
                // Only a first load empties the cache and the inventory directory. A mode-switch
                // reload keeps both, because every cached entry already holds a result for each of
                // the three modes.
                this.viewProductCache.clear();
                this.inventoryDir = null;
            }

            // 選択したスタック定義XMLファイルを読み込む
            final Map<String, String> stackXmlMap =
                OpenStandiaXmlFile.getStackXmlProperties(file);
            // スタック定義XMLの情報からアプリ名を取得
            final String stackName = stackXmlMap.get("stack.application.name");
            // スタック定義XMLの情報からアプリバージョンを取得
            final String stackVersion = stackXmlMap.get("stack.application.ver");
            // スタック定義XMLの情報からアプリ説明を取得
            final String stackDescription = stackXmlMap.get("stack.application.description");
            // ロゴファイルの相対パス
            final String stackLogo = stackXmlMap.get("stack.application.logo");
            // ライセンスファイルの相対パス
            final String stackLicense = stackXmlMap.get("stack.license.file");
            // A key missing from the stack XML gives a null map value, which leaves the label
            // empty.
            jLabelName.setText(stackName);
            jLabelVersion.setText(stackVersion);
            jLabelDesc.setText(stackDescription);

            // ロゴ表示
            if (stackLogo != null) {
                // The logo path is taken as relative to the stack file's folder. When the stack
                // names no logo, the icon from an earlier load stays in place.
                final Icon icon = new ImageIcon(stackBaseDir + "/" + stackLogo);
                jLabelLogo.setIcon(icon);
                jLabelLogo.validate();
            }

            // ライセンス表示
            jTextArea3.setText("");
            // The license area is cleared on every load, so texts from different stacks never pile
            // up.
            if (stackLicense != null) {
                final InputFile license =
                    new InputFile(stackBaseDir + "/" + stackLicense);
                // The license path is also taken as relative to the stack file's folder.
                final StringBuilder licenseBuf = license.get();
                // ライセンス設定あり：同意しないにする
                jTextArea3.setVisible(true);
                jTextArea3.append(licenseBuf.toString());
                jTextArea3.setCaretPosition(0);
                jTextArea3.validate();
                // Each load that finds a license resets the choice to not agree, including
                // mode-switch reloads. Going back to the license page then requires agreeing again
                // before Next is enabled.
                jRadioLicenseNg.setSelected(true);
            } else {
                // ライセンス設定なし：同意するにする
                jTextArea3.setVisible(false);
                // With no license, agree is preselected, so the license page enables Next at once.
                jRadioLicenseOk.setSelected(true);
            }

            // インベントリDirを取得
            final String openStandiaHomeDir =
                OpenStandiaXmlFile.getOpenStandiaHome(stackXmlMap);
            // The inventory directory is derived from the home directory that the stack map gives,
            // and cancel later uses it as the log destination.
            inventoryDir =
                OpenStandiaXmlFile.getInventoryDirPath(openStandiaHomeDir);
            // On a first load, the mode is chosen from whether the stack's application already has
            // an inventory: update if it does, install if not. This must happen before the product
            // loop, because isViewProduct reads the selected mode. On a reload the user's chosen
            // mode stays.
            if (!reloadedXmlFile) {
                // OpenStandia自身のバージョンアップか、もしくはインストールかを判断する
                boolean installedOpenStandia = isInstalledApplication(file, stackName);
                if (installedOpenStandia) {
                    setMode(Setup.MODE_UPDATE);
                } else {
                    setMode(Setup.MODE_INSTALL);
                }
            }

            // スタック定義XMLの情報から、
            // チェックボックスに表示するプロダクトの数を取得
            final int productsNum = Integer.parseInt(stackXmlMap.get("stack.products.product.num"));
            // プロダクトの数に応じて、チェックボックスを設定
            jPanelInCheckBox.removeAll();
            // The list panel is emptied just above, so reloads never duplicate entries. It is then
            // made opaque in the frame's background color.
            jPanelInCheckBox.setBackground(backgroundColor);
            jPanelInCheckBox.setOpaque(true);
            // jPanelInCheckBoxのレイアウト設定
            jPanelInCheckBox.setLayout(new BoxLayout(jPanelInCheckBox, BoxLayout.Y_AXIS));
            // Product keys are numbered from 1. With "stack.products.product.num" set to 3, the
            // loop reads stack.products.product.1 to .3. A missing or non-numeric count throws
            // NumberFormatException, which the catch wraps.
            for (int i = 0; i < productsNum; i++) {
                final String product = "stack.products.product." + (i + 1);
                // インストールモジュールのシーケンシャル番号
                final String productNo = stackXmlMap.get(product + ".no");
                // The product definition path is relative to the stack file's folder. An entry
                // whose file does not exist is only reported on stdout and skipped, so it gets no
                // checkbox and no cache entry.
                final String productDef = stackXmlMap.get(product + ".def");
                File productXml = new File(stackBaseDir + "/" + productDef);
                // プロダクト定義XMLファイルが存在しない場合は、画面表示しない
                if (!productXml.exists()) {
                    System.out.println(productXml.getAbsolutePath() + "は、存在しません。");
                    continue;
                }
                // The product reader is given the stack file as well as the product file.
                final Map<String, String> productXmlMap =
                    OpenStandiaXmlFile.getProductXmlProperties(file, productXml);
                // The OS names are compared in lower case by prefix. For example, "Windows" in the
                // product becomes "windows", which is a prefix of "windows 10" and so matches. A
                // product without "product.os" throws NullPointerException here, which the catch
                // wraps.
                final String os = productXmlMap.get("product.os").toLowerCase();
                // OSの比較などに使うシステムプロパティ
                final String systemOsName = System.getProperty("os.name").toLowerCase();
                // The product name is the key for the inventory check, and the product number is
                // the key for the cache and the dependency check.
                final String productName = productXmlMap.get("product.name");

                // 画面に表示するプロダクトか否かを判断する
                final boolean isViewProduct =
                    isViewProduct(systemOsName, os, file, productNo, productName);
                if (isViewProduct) {
                    // The label is the name, then " Ver.", then the version. A name "Foo" with
                    // version "1.0" gives "Foo Ver.1.0", plus " (os)" in download-only mode.
                    final String productVer =
                        " Ver." + productXmlMap.get("product.ver");
                    final String productDescription =
                        productXmlMap.get("product.description");
                    // OS表示・プロダクトバージョンの表示有無
                    final String productLabel =
                        createProductLabel(os, productName, productVer);

                    // The checkbox's name holds the product number, and its text is the label that
                    // the confirm page lists.
                    final JCheckBox checkBoxProduct = new JCheckBox();
                    checkBoxProduct.setName(productNo);
                    checkBoxProduct.setText(productLabel);
                    checkBoxProduct.setToolTipText(productDescription);
                    checkBoxProduct.setAlignmentX(0.0f);
                    checkBoxProduct.setOpaque(false);
                    // Every shown product starts checked, so Next on the product page passes
                    // unless the user unchecks them all.
                    checkBoxProduct.setSelected(true); // デフォルトチェックON
                    jPanelInCheckBox.add(checkBoxProduct);

                    // チェックボックスの配下にラジオボタンの設定
                    final String configNumStr =
                        productXmlMap.get("product.config.pattern.num");
                    // configNumStrが設定されていない場合は、無視する
                    if (configNumStr != null) {
                        // Configuration choices come from "product.config.pattern.1" up to the
                        // count. Each radio's name holds the ".sub" value, and its text holds the
                        // pattern. A product with no count gets no radios.
                        final int configNum = Integer.parseInt(configNumStr);
                        // One group per product makes the choices within a product exclusive,
                        // while leaving different products independent.
                        final ButtonGroup confGroup = new ButtonGroup();
                        for (int j = 0; j < configNum; j++) {
                            final String configPattern =
                                "product.config.pattern." + (j + 1);
                            final String pattern = productXmlMap.get(configPattern);
                            final String sub = productXmlMap.get(configPattern + ".sub");
                            final JRadioButton radioConf = new JRadioButton();
                            radioConf.setName(sub);
                            radioConf.setText(pattern);
                            radioConf.setAlignmentX(0.0f);
                            radioConf.setOpaque(false);
                            // ラジオボタンの制限を設定(同時に選択できる数)
                            confGroup.add(radioConf);
                            // パネルにラジオボタンを追加する
                            final JPanel panel = new JPanel();
                            // Each radio sits in its own panel named with the product number.
                            // These panels are siblings of the checkboxes inside jPanelInCheckBox,
                            // not children of them, so code that reads the list has to match them
                            // up by name.
                            panel.setName(productNo);
                            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
                            panel.setAlignmentX(0.0f);
                            // radioConfがcheckBoxProductよりも右に表示させるためのダミーコンポーネント
                            panel.add(Box.createRigidArea(new Dimension(20, 0)));
                            panel.add(radioConf);
                            panel.setOpaque(false);
                            jPanelInCheckBox.add(panel);
                            // The group holds exactly one button only right after the first radio
                            // is added, so the first pattern of each product starts selected.
                            if (confGroup.getButtonCount() == 1) {
                                confGroup.setSelected(radioConf.getModel(), true);
                            }
                        } // confのfor文
                    } // 項目がある場合
                } // 表示可能な場合
            } // mainのfor文

            // On the stack selection page the right button is hidden but kept enabled by
            // updateButtonPanel. That lets this programmatic click run next() and move to the
            // license page.
            if (!reloadedXmlFile) {
                // 初回読込時のみ、「次へ」ボタンのclickイベントを発行し、ライセンス画面へ進める
                jButtonRight.doClick();
            }
            // The refresh is needed after reloads too, because the license radios and the product
            // list may have changed.
            mediator.updateButtonPanel();
            jPanelCheckBox.validate();
            jPanelMessage.validate();
            jPanelMessage.repaint();
        } catch (Exception ex) {
            // From the menu this exception leaves the Swing event handler. From
            // readDefaultStackXml it is caught and printed.
            throw new RuntimeException(
                "XMLファイルの読み込みに失敗しました。["
                    + file.getAbsolutePath()
                    + "]",
                ex
            );
        }
    }

    /**
     * システムプロパティから、defaultStackXmlを読み込む
     */
    private void readDefaultStackXml() {
        // When the property is absent or empty, nothing is loaded and the wizard stays on the
        // stack selection page.
        final String defaultStackXml = System.getProperty("defaultStackXml");
        if (defaultStackXml == null || defaultStackXml.equals("")) {
            return;
        }
        // defaultStackXmlはユーザディレクトリからの相対パスが前提
        try {
            // The default path is resolved against user.dir as it is at startup, before any load
            // changes that property.
            final File defaultStackXmlFile =
                new File(System.getProperty("user.dir") + "/" + defaultStackXml);
            // On success this runs inside the constructor, so the frame is already on the license
            // page when it first appears.
            readStackXml(defaultStackXmlFile);
        } catch (Exception e) {
            // 存在しない場合も読み込みに失敗した場合も、原因を出力する
            System.out.println(defaultStackXml + "を読み込めません。");
            // A failed default load does not stop the constructor, so the frame still opens on the
            // stack selection page.
            e.printStackTrace();
        }
    }

    /**
     * チェックボックスのラベルに表示する文字列を作成
     * ダウンロードオンリーの場合は、OS名を付加する
     * @param osName
     * @param productName
     * @param productVer
     */
    private String createProductLabel(String osName, String productName, String productVer) {
        // In download-only mode the OS is appended, because that mode lists products for every OS.
        String productLabel = productName + productVer;
        // Boolean.valueOf gives true only for the text "true" in any letter case, so an absent
        // property means false.
        final boolean downloadOnly =
            Boolean.valueOf(System.getProperty("downloadOnly"));
        if (downloadOnly) {
            productLabel += " (" + osName + ")";
        }
        return productLabel;
    }

    /**
     * 画面に表示するか否かを判断する。
     * プロダクトNo、表示モードをもとに画面に表示するか否かを判断する
     * @param systemOsName
     * @param productOsName
     * @param stackXmlFile
     * @param productNo
     * @param productName
     * @return           true   画面に表示する場合
     */
    private boolean isViewProduct(String systemOsName, String productOsName, File stackXmlFile, String productNo, String productName) {
        // On a cache miss for the selected mode, the loop fills entries for all three modes at
        // once, so a later mode switch finds them. The loop relies on the mode constants forming a
        // continuous integer range from MODE_INSTALL to MODE_UPDATE.
        boolean isViewProduct = false;

        final int mode = getMode();
        boolean contains = viewProductCache.containsKey(mode, productNo);
        if (!contains) {
            // 各モード毎の画面表示を一挙に作成
            for (int i = Setup.MODE_INSTALL; i <= Setup.MODE_UPDATE; i++) {
                // 表示するモードか否か
                final boolean isViewProductInMode =
                    isViewProductInMode(i, systemOsName, productOsName, stackXmlFile, productName);
                boolean isExecute = false;
                if (isViewProductInMode) {
                    // 各モード毎の開始No配下で、依存関係になっているプロダクトNoがモード別に表示するか否か
                    final String allProductNo = viewProductCache.getAllProductNo(i);
                    isExecute = isOkExecute(i, productNo, allProductNo);
                }
                // A hidden product is stored as false too, so every handled product number ends up
                // with one entry for each mode.
                viewProductCache.put(i, productNo, isExecute);
            }
        }

        // The value is read back from the cache, so a hit and a fresh computation return it the
        // same way.
        isViewProduct = viewProductCache.get(mode, productNo);
        return isViewProduct;
    }

    /**
     * 表示するモードか否か
     *
     * インベントリの存在と、ＯＳの種類によって表示するか否かを決める
     *
     * @param mode
     * @param systemOsName
     * @param productOsName
     * @param stackXmlFile
     * @param productName
     */
    private boolean isViewProductInMode(int mode, String systemOsName, String productOsName, File stackXmlFile, String productName) {
        // Decision table: download-only always shows the product, and an OS mismatch always hides
        // it. With a matching OS, uninstall and update show only installed products, and install
        // shows only products not yet installed. For example, an installed product with a matching
        // OS is hidden in install mode and shown in update mode.
        boolean viewProduct = false;
        final boolean downloadOnly =
            Boolean.valueOf(System.getProperty("downloadOnly"));
        // ダウンロードオンリの場合は、無条件で表示する
        if (downloadOnly) {
            viewProduct = true;
        } else if (systemOsName.startsWith(productOsName)) {
            // On a cache miss this runs once for each mode whose OS matches, so a single product
            // can trigger three inventory checks.
            final boolean installedProduct = isInstalledProduct(stackXmlFile, productName);
            // アンインストール・アップデートの場合
            if (mode == Setup.MODE_UNINSTALL
                || mode == Setup.MODE_UPDATE) {
                // インストールされているプロダクトのみ表示する
                if (installedProduct) {
                    viewProduct = true;
                } else {
                    viewProduct = false;
                }
            } else {
                // 未インストールのプロダクトのみ表示する
                if (installedProduct) {
                    viewProduct = false;
                } else {
                    viewProduct = true;
                }
            }
        } else {
            viewProduct = false;
        }
        return viewProduct;
    }
    /**
     * アプリケーションのインベントリが存在するか否か
     *
     * @param stackXmlFile
     * @param applicationName
     */
    private boolean isInstalledApplication(File stackXmlFile, String applicationName) {
        // Any Throwable from the check, not only a missing inventory, is reported as "not
        // installed", which sends a first load into install mode.
        final AbstractInventory check = new CheckApplication();
        try {
            // アプリケーションインベントリが存在しない場合は、エラーになる
            check.execute(applicationName, stackXmlFile);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    /**
     * 戻り値　true の場合は、既にインベントリが存在する
     * 戻り値が false の場合は、インベントリが存在しない
     * @param stackFile
     * @param productName
     */
    private boolean isInstalledProduct(File stackFile,
            String productName) {

        // Any Throwable from the product check counts as "not installed", so a failing check shows
        // the product in install mode and hides it in uninstall and update modes.
        final AbstractInventory check = new CheckProduct();
        try {
            // インベントリが存在しない場合には、エラーが発生する。異常は無視
            check.execute(productName, stackFile);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    /**
     * プロダクトが実行可能か否かを判断する
     *
     * @param mode
     * @param productNo
     * @param dependProductNo
     */
    private boolean isOkExecute(int mode, String productNo, String dependProductNo) {
        // In download-only mode, dependencies are not checked.
        boolean isOkExecute = false;

        final boolean downloadOnly =
            Boolean.valueOf(System.getProperty("downloadOnly"));
        if (downloadOnly) {
            // ダウンロードオンリの場合は
            // 依存関係を問わず、すべてのプロダクトを表示する
            isOkExecute = true;
        } else {
            // A non-numeric product number throws NumberFormatException here, and readStackXml
            // wraps it.
            final int no = Integer.parseInt(productNo);
            CheckExecuteCmd checkExecCmd = new CheckExecuteCmd(mode);
            int exitValue = checkExecCmd.execute(no, dependProductNo);

            // The check's exit value decides the result: any positive value hides the product, and
            // zero or a negative value allows it.
            if (exitValue > 0) {
                isOkExecute = false;
            } else {
                isOkExecute = true;
            }
        }
        return isOkExecute;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The frame is built on the event thread because the constructor may already read the
        // default stack file and click Next.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new TopFrame().setVisible(true);
            }
        });
    }

    /**
     * Wizardの画面遷移を制御する
     */
    public class WizardMediator {
        // 実行モードに応じて、Windowのタイトルを変更
        private final String[] titles = {
            "OpenStandiaインストーラ [スタック定義ファイル選択]",
            "OpenStandiaインストーラ [ライセンス許諾]",
            "OpenStandiaインストーラ [プロダクト選択]",
            "OpenStandiaインストーラ [プロダクト確認]",
            "OpenStandiaインストーラ [%s中]"
            };
        // スタック定義ファイル選択画面
        private static final int PAGE_SELECT_STACK = 0;
        // ライセンス許諾画面
        private static final int PAGE_LICENSE = 1;
        // プロダクト選択画面
        private static final int PAGE_SELECT_PRODUCT = 2;
        // プロダクト確認画面
        private static final int PAGE_CONFIRM_PRODUCT = 3;
        // 実行中画面
        private static final int PAGE_EXECUTE = 4;
        /**
         * The information dialog is shown by next() when no product is checked.
         */
        private static final String MSG_INFO_TITLE = "確認";
        /**
         * The %s is filled with the selected mode's text by getModeText.
         */
        private static final String MSG_INFO_NOT_SELECTED_ANY_PRODUCTS =
            "%sするプロダクトを1つ以上選択してください。";

        /**
         * The page ids run from 0 to 4 and index the titles array and the card names. next() goes
         * one step past endPageId only to reach the exit path.
         */
        private final int startPageId = PAGE_SELECT_STACK;
        private final int endPageId = PAGE_EXECUTE;
        /**
         * The page index must change together with the CardLayout's visible card. next and back
         * change both in the same step, and no other method changes either.
         */
        private int currentPageId;
        private CardLayout cardLayout = new CardLayout();
        private JFrame parent;
        /**
         * The worker stays null until the execution page starts it, and stop checks for that.
         */
        private InstallWorker installWorker;

        /**
         * Wizardの画面遷移を保持するクラス
         */
        public WizardMediator(JFrame parent) {
            // parent is the enclosing frame. It is used for the dialog, the wait cursor and the
            // title, and it is handed to the worker.
            this.parent = parent;
        }

        /**
         * 初期化を行う
         */
        public void init() {
            // The cards are added in page order and named by their page id. cardLayout.next and
            // previous move through them in that insertion order, so this order must match the
            // page constants.
            currentPageId = startPageId;

            jPanelMessage.setLayout(cardLayout);
            jPanelMessage.add(PAGE_SELECT_STACK + "", jPanelSelectStack);
            jPanelMessage.add(PAGE_LICENSE + "", jPanelLicense);
            jPanelMessage.add(PAGE_SELECT_PRODUCT + "", jPanelCheckBox);
            jPanelMessage.add(PAGE_CONFIRM_PRODUCT + "", jPanelConfirm);
            jPanelMessage.add(PAGE_EXECUTE + "", jPanelResult);

            // This first refresh hides the buttons and the stack summary and sets the title of the
            // first page.
            updateButtonPanel();
        }

        /**
         * 現在のページに応じたタイトルを取得する
         */
        private String getTitle() {
            final String modeText = getModeText();
            // Only the execution title has a %s. For the other titles, String.format ignores the
            // extra argument, and the title is used as written.
            final String title = String.format(titles[currentPageId], modeText);
            return title;
        }

        /***
         * 少なくとも1つのプロダクトが選択されているかをチェックする
         * @return  true  少なくとも1つのプロダクトが選択されている場合
         */
        private boolean isSelectedAnyProducts() {
            // Only JCheckBox children count, so the configuration radio panels are ignored. An
            // empty list returns false.
            boolean selected = false;
            Component[] components = jPanelInCheckBox.getComponents();
            for (int i = 0; i < components.length; i++) {
                if (components[i] instanceof JCheckBox) {
                    if (((JCheckBox) components[i]).isSelected()) {
                        selected = true;
                        break;
                    }
                }
            }
            return selected;
        }

        /**
         * 中断が押下された場合の処理
         * → 処理中のプロダクトを完了して処理を終了
         */
        public void stop() {
            // The button is disabled first, so a second click cannot request another stop. The
            // worker is asked to stop only when it exists and is not already cancelled.
            if (installWorker != null && !installWorker.isCancelled()) {
                jButtonRight.setEnabled(false);
                installWorker.cancel();
            }
        }

        /**
         * 処理を棄却する
         */
        public void cancel() {
            // ダウンロードオンリーでない場合は、実行ログを出力する
            final boolean downloadOnly =
                Boolean.valueOf(System.getProperty("downloadOnly"));
            // Outside download-only mode, the whole text of the result area is written to the
            // inventory directory of the last stack load, which is null if none was loaded. A
            // write failure is only reported.
            if (!downloadOnly) {
                String log = jTextArea2.getText();
                try {
                    LogUtil.outputLog(inventoryDir, log);
                } catch (IOException e) {
                    System.err.println(WARN_MSG_FAIL_OUTPUT_LOG);
                    e.printStackTrace();
                }
            }
            // The JVM exits with status 0 whether or not the log was written.
            System.exit(0);
        }

        /**
         * 処理を次の画面に進める
         */
        public void next() {
            // プロダクト選択画面において少なくとも1つのチェックボックスに
            // 選択がなければ、処理を移行させない
            if (currentPageId == PAGE_SELECT_PRODUCT &&
                    !isSelectedAnyProducts()) {
                // With nothing checked on the product page, the page stays as it is. The switch
                // below has no case for that page, so only the buttons and title are refreshed.
                final String msg = String.format(MSG_INFO_NOT_SELECTED_ANY_PRODUCTS, getModeText());
                JOptionPane.showMessageDialog(
                    parent,
                    msg,
                    MSG_INFO_TITLE,
                    JOptionPane.INFORMATION_MESSAGE
                );
            } else if (currentPageId >= endPageId) {
                // Moving past the last page skips the card change and reaches the PAGE_EXECUTE + 1
                // case, which exits.
                currentPageId = endPageId + 1;
            } else {
                // The index and the visible card move together, keeping them in step.
                currentPageId++;
                cardLayout.next(jPanelMessage);
            }
            // 実行モード
            final int mode = getMode();
            final String modeText = getModeText();
            switch (currentPageId) {
            case PAGE_CONFIRM_PRODUCT:
                // The loop finds jProgressBar1, the only progress bar in jPanelButton, and sets it
                // to zero for the coming run.
                JProgressBar progressBar = null;
                Component[] buttonComponents = jPanelButton.getComponents();
                for (int i = 0; i < buttonComponents.length; i++) {
                    if (buttonComponents[i] instanceof JProgressBar) {
                        progressBar = (JProgressBar) buttonComponents[i];
                    }
                }
                progressBar.setValue(0);
                // The summary lists the texts of the checked products in panel order, under a
                // header built with the mode text and the two button labels.
                Component[] components = jPanelInCheckBox.getComponents();
                final StringBuffer buf = new StringBuffer();
                buf.append("以下のプロダクトを").
                    append(modeText).
                    append("します。\n").
                    append("よろしければ、「").
                    append(NEXT_BUTTON).
                    append("」を押してください。\n").
                    append("修正する場合は、「").
                    append(BACK_BUTTON).
                    append("」を押してください。\n\n");
                for (int i = 0; i < components.length; i++) {
                    if (components[i] instanceof JCheckBox) {
                        if (((JCheckBox) components[i]).isSelected()) {
                            String selectedProduct = ((JCheckBox)components[i]).getText();
                            buf.append(selectedProduct + "\n");
                        }
                    }
                }
                jTextArea1.setText(buf.toString());
                break;
            case PAGE_EXECUTE:
                // プログレスバー表示
                jProgressBar1.setValue(0);
                // 砂時計表示
                Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
                // The wait cursor is set here, and nothing in this class sets it back.
                parent.setCursor(waitCursor);
                // The mode is fixed at this point. The worker receives the widgets it reads from
                // and updates: the product list, the log area, the progress bar and the button
                // row.
                installWorker =
                    new InstallWorker(
                        mode,
                        parent,
                        jTextArea2,
                        jProgressBar1,
                        jPanelInCheckBox,
                        jPanelButton,
                        jButtonRight
                    );
                installWorker.execute();
                break;
            // Reached only through the past-the-end branch above. cancel writes the log and exits,
            // so the refresh below is never reached in this case.
            case PAGE_EXECUTE + 1:
                cancel();
            }
            updateButtonPanel();
        }

        /**
         * 処理を１つ前の画面に戻す
         */
        public void back() {
            // On the first page, back changes nothing. From the license page it returns there,
            // where the File menu is enabled again for picking another stack.
            if (currentPageId > startPageId) {
                currentPageId--;
                cardLayout.previous(jPanelMessage);
            }
            updateButtonPanel();
        }

        /**
         * ページに応じたボタンの表示を更新する
         */
        public void updateButtonPanel() {
            // This is where each page's controls are set: the close operation, the menu, the
            // summary, the mode and license radios, the progress bar, and the text, visibility and
            // enabling of both buttons. A new page needs a case here.
            switch (currentPageId) {
            case PAGE_SELECT_STACK:
                // Both buttons are hidden, but the right one is enabled so that readStackXml's
                // programmatic click still works.
                setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                jMenu2.setEnabled(true);
                jPanelDescription.setVisible(false);
                setButtonGroupModeVisible(false);
                // ロゴを必ず表示しない
                jLabelLogo.setIcon(null);
                jProgressBar1.setVisible(false);

                jButtonLeft.setVisible(false);
                jButtonRight.setVisible(false);
                jButtonRight.setEnabled(true);
                break;
            case PAGE_LICENSE:
                // The mode radios are visible but disabled on the license page, so the mode can
                // change only on the product page. The license radios are disabled when no stack
                // file name has been recorded.
                final String stackXml = System.getProperty("user.stackxmlfile.name");
                setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                jMenu2.setEnabled(false);
                jPanelDescription.setVisible(true);
                setButtonGroupModeVisible(true);
                setButtonGroupModeEnabled(false);
                if (stackXml == null) {
                    setButtonGroupLicenseEnabled(false);
                } else {
                    setButtonGroupLicenseEnabled(true);
                }
                jProgressBar1.setVisible(false);

                jButtonLeft.setVisible(true);
                jButtonRight.setVisible(true);
                // 「同意する」の場合のみNextButtonの次へをEnabelにする
                if (jRadioLicenseOk.isSelected()) {
                    jButtonRight.setEnabled(true);
                } else {
                    jButtonRight.setEnabled(false);
                }
                jButtonRight.setText(NEXT_BUTTON);
                break;
            // This is the only page where the mode radios are enabled, apart from any locked by
            // the flags. Changing the mode here reloads the product list. The right button's
            // enabled state is left as the previous page set it.
            case PAGE_SELECT_PRODUCT:
                setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                jMenu2.setEnabled(false);
                jPanelDescription.setVisible(true);
                setButtonGroupModeVisible(true);
                setButtonGroupModeEnabled(true);
                setButtonGroupLicenseEnabled(true);
                jProgressBar1.setVisible(false);

                jButtonLeft.setVisible(true);
                jButtonLeft.setText(BACK_BUTTON);
                jButtonRight.setVisible(true);
                jButtonRight.setText(NEXT_BUTTON);
                break;
            // The mode is locked on the confirm page, so the summary matches the mode the worker
            // will get.
            case PAGE_CONFIRM_PRODUCT:
                setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                jMenu2.setEnabled(false);
                jPanelDescription.setVisible(true);
                setButtonGroupModeVisible(true);
                setButtonGroupModeEnabled(false);
                jProgressBar1.setVisible(false);
                jButtonLeft.setVisible(true);
                jButtonLeft.setText(BACK_BUTTON);
                jButtonRight.setVisible(true);
                jButtonRight.setText(NEXT_BUTTON);
                break;
            // Closing the window is ignored during the run. The right button becomes
            // CANCEL_BUTTON, which sends its clicks to stop instead of next.
            case PAGE_EXECUTE:
                setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                jMenu2.setEnabled(false);
                jPanelDescription.setVisible(true);
                setButtonGroupModeVisible(true);
                setButtonGroupModeEnabled(false);
                // プログレスバー表示
                jProgressBar1.setVisible(true);
                jButtonLeft.setVisible(false);
                jButtonRight.setVisible(true);
                jButtonRight.setText(CANCEL_BUTTON);
                break;
            }
            // Windowのタイトルを設定
            final String title = getTitle();
            // The title is refreshed on every call, so it follows both page and mode changes.
            parent.setTitle(title);
        }

        /**
         * スタック定義XMLファイルをJFrameに再読込する
         */
        public void reloadStackXml() {
            // The path is rebuilt from the properties set by the last readStackXml, so a reload
            // always rereads the same file.
            String stackBaseDir = System.getProperty("user.dir");
            final String stackXmlFileName = System.getProperty("user.stackxmlfile.name");
            File stackXmlFile = new File(stackBaseDir + "/" + stackXmlFileName);
            // モードが切り替わった場合にチェックボックスの内容を変更
            readStackXml(stackXmlFile, true);
        }

        /**
         * 実行モード(インストール/アンインストール/アップデート)に応じたテキストを取得する
         * @return インストール/アンインストール/アップデート
         */
        private String getModeText() {
            // Returns the selected mode radio's text, or "UnKnown" when none is selected. The
            // result goes into the titles, the dialog and the confirm text.
            String mode = "UnKnown";
            Enumeration<AbstractButton> buttonEnum = buttonGroupMode.getElements();
            while (buttonEnum.hasMoreElements()) {
                AbstractButton button = buttonEnum.nextElement();
                if (button.isSelected()) {
                    mode = button.getText();
                    break;
                }
            }
            return mode;
        }
    }

    /**
     * Any value other than the three mode constants falls back to install.
     */
    private void setMode(int mode) {
        if (mode == Setup.MODE_INSTALL) {
            jRadioInstall.setSelected(true);
        } else if (mode == Setup.MODE_UNINSTALL) {
            jRadioUninstall.setSelected(true);
        } else  if (mode == Setup.MODE_UPDATE) {
            jRadioUpdate.setSelected(true);
        } else {
            jRadioInstall.setSelected(true);
        }
    }

    /**
     * 実行モード(インストール/アンインストール/アップデート)を取得する
     * @return 0:install、1:uninstall、2:update
     */
    private int getMode() {
        // With no radio selected, install is returned, so the result is always one of the three
        // mode constants.
        int mode = -1;
        if (jRadioInstall.isSelected()) {
            mode = Setup.MODE_INSTALL;
        } else if (jRadioUninstall.isSelected()) {
            mode = Setup.MODE_UNINSTALL;
        } else if (jRadioUpdate.isSelected()) {
            mode = Setup.MODE_UPDATE;
        } else {
            mode = Setup.MODE_INSTALL;
        }
        return mode;
    }

    /**
     * All radios are enabled or disabled first, and then each lock flag forces its radio off, so a
     * lock wins over enabled=true.
     */
    private void setButtonGroupModeEnabled(boolean enabled) {
        Enumeration<AbstractButton> buttonEnum = buttonGroupMode.getElements();
        while (buttonEnum.hasMoreElements()) {
            AbstractButton button = buttonEnum.nextElement();
            button.setEnabled(enabled);
        }
        if (lockedDisableInstall) {
            jRadioInstall.setEnabled(false);
        }
        if (lockedDisableUninstall) {
            jRadioUninstall.setEnabled(false);
        }
        if (lockedDisableUpdate) {
            jRadioUpdate.setEnabled(false);
        }
    }

    /**
     * Hides or shows all three mode radios. The first page hides them, and every other page shows
     * them.
     */
    private void setButtonGroupModeVisible(boolean visible) {
        Enumeration<AbstractButton> buttonEnum = buttonGroupMode.getElements();
        while (buttonEnum.hasMoreElements()) {
            AbstractButton button = buttonEnum.nextElement();
            button.setVisible(visible);
        }
    }

    /**
     * Enables or disables both license radios together.
     */
    private void setButtonGroupLicenseEnabled(boolean enabled) {
        Enumeration<AbstractButton> buttonEnum = buttonGroupLicense.getElements();
        while (buttonEnum.hasMoreElements()) {
            AbstractButton button = buttonEnum.nextElement();
            button.setEnabled(enabled);
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private ButtonGroup buttonGroupLicense;
    /**
     * The mode radios' group is read by getModeText and by the enable and visibility helpers.
     */
    private ButtonGroup buttonGroupMode;
    private JButton jButtonLeft;
    /**
     * Its text is read back to decide between next and stop, and InstallWorker also receives it.
     */
    private JButton jButtonRight;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabelDesc;
    private JLabel jLabelLogo;
    private JLabel jLabelName;
    private JLabel jLabelVersion;
    private JMenu jMenu2;
    private JMenuBar jMenuBar2;
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem2;
    private JPanel jPanelButton;
    private JPanel jPanelCheckBox;
    private JPanel jPanelConfirm;
    private JPanel jPanelDescription;
    /**
     * Holds the product checkboxes and the indented radio panels. It is rebuilt on every load and
     * read by the confirm page and InstallWorker.
     */
    private JPanel jPanelInCheckBox;
    private JPanel jPanelLicense;
    /**
     * Card container whose cards are named by page id in mediator.init.
     */
    private JPanel jPanelMessage;
    private JPanel jPanelResult;
    private JPanel jPanelSelectStack;
    private JProgressBar jProgressBar1;
    private JRadioButton jRadioInstall;
    private JRadioButton jRadioLicenseNg;
    private JRadioButton jRadioLicenseOk;
    private JRadioButton jRadioUninstall;
    private JRadioButton jRadioUpdate;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JTextArea jTextArea1;
    /**
     * Execution output, written by InstallWorker and saved by cancel.
     */
    private JTextArea jTextArea2;
    private JTextArea jTextArea3;
    // End of variables declaration//GEN-END:variables

    private WizardMediator mediator;
    /**
     * Set once in the constructor and reused for the product list panel on each load.
     */
    private Color backgroundColor;

}
