package com.valvirex.iidcontrolbase.gui.updater;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Class containing the information of a firmware update. After reading the
 * firmware information in order to create an object of this class it is
 * necessary to call {@link #parsePackage(byte[], int) parsePackage} or
 * {@link #parseGFI(byte[], int) parseGFI} that work as parsers.
 * It also contains the methods to encrypt and uncompress data (encryptIt and
 * uncompressIt).
 * 
 */
public class UpdaterFirmwareInfo {
        
    // Firmware encryption key (2048 values), placeholder
    private static int[] pk = new int[2048];
    
    // Firmware information
    private String packageType;
    private int packageVersion;
    private String packageVersionStr;
    private int packageBuild;
    private int bootloaderVersion;
    private String name;
    private String firmDescription;
    private int firmwareId;
    private int firmwareVersion;
    private int firstByte;
    private String firmwareCode;
    // The memory blocks to update
    private ArrayList<UpdaterBootBlock> bootBlocks;
    private UpdaterFirmwareBlock firmBlock;
    private ArrayList<UpdaterExtMemBlock> extMemBlocks;
    private String featureList;
    // CPAK block
    private UpdaterExtMemBlock cPak;
    
    /**
     * Returns the package version of this firmware update.
     * 
     * @return Numeric package version.
     */
    public int getPackageVersion() {
        return packageVersion;
    }
    
    /**
     * Sets the package version of this firmware update.
     * 
     * @param packageVersion Numeric package version.
     */
    public void setPackageVersion(int packageVersion) {
        this.packageVersion = packageVersion;
    }
    
    /**
     * Returns the package version of this firmware update as text.
     * 
     * @return Package version as text.
     */
    public String getPackageVersionStr() {
        return packageVersionStr;
    }
    
    /**
     * Sets the package version of this firmware update as text.
     * 
     * @param packageVersionStr Package version as text.
     */
    public void setPackageVersionStr(String packageVersionStr) {
        this.packageVersionStr = packageVersionStr;
    }
    
    /**
     * Returns the build number of this package.
     * 
     * @return Package build number.
     */
    public int getPackageBuild() {
        return packageBuild;
    }
    
    /**
     * Sets the build number of this package.
     * 
     * @param packageBuild Package build number.
     */
    public void setPackageBuild(int packageBuild) {
        this.packageBuild = packageBuild;
    }
    
    /**
     * Returns the bootloader version of this firmware update.
     * 
     * @return Bootloader version.
     */
    public int getBootloaderVersion() {
        return bootloaderVersion;
    }
    
    /**
     * Sets the bootloader version of this firmware update.
     * 
     * @param bootloaderVersion Bootloader version.
     */
    public void setBootloaderVersion(int bootloaderVersion) {
        this.bootloaderVersion = bootloaderVersion;
    }
    
    /**
     * Returns the name of this firmware update.
     * 
     * @return Name of the update.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Sets the name of this firmware update.
     * 
     * @param name Name of the update.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Returns the description of this firmware update.
     * 
     * @return Firmware description.
     */
    public String getFirmDescription() {
        return firmDescription;
    }
    
    /**
     * Sets the description of this firmware update.
     * 
     * @param firmDescription Firmware description.
     */
    public void setFirmDescription(String firmDescription) {
        this.firmDescription = firmDescription;
    }
    
    /**
     * Returns the ID of this firmware update.
     * 
     * @return ID of the update.
     */
    public int getFirmwareId() {
        return firmwareId;
    }
    
    /**
     * Sets the ID of this firmware update.
     * 
     * @param firmwareId ID of the update.
     */
    public void setFirmwareId(int firmwareId) {
        this.firmwareId = firmwareId;
    }
    
    /**
     * Returns the version of this firmware update.
     * 
     * @return Version of the update.
     */
    public int getFirmwareVersion() {
        return firmwareVersion;
    }
    
    /**
     * Sets the version of this firmware update.
     * 
     * @param firmwareVersion Version of the update.
     */
    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
    
    /**
     * Returns the first byte of this firmware update.
     * 
     * @return First byte of the update.
     */
    public int getFirstByte() {
        return firstByte;
    }
    
    /**
     * Sets the first byte of this firmware update.
     * 
     * @param firstByte First byte of the update.
     */
    public void setFirstByte(int firstByte) {
        this.firstByte = firstByte;
    }
    
    /**
     * Returns the type of this firmware update. Known values are CURRENT
     * (release), BETA, SPECIAL and CUSTOM_R.
     * 
     * @return The type of the update.
     */
    public String getPackageType() {
        return packageType;
    }
    
    /**
     * Sets the type of this firmware update. Known values are CURRENT
     * (release), BETA, SPECIAL and CUSTOM_R.
     * 
     * @param packageType The type of the update.
     */
    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }
    
    /**
     * Returns the firmware code for this firmware update.
     * 
     * @return The firmware code.
     */
    public String getFirmwareCode() {
        return firmwareCode;
    }
    
    /**
     * Sets the firmware code for this firmware update.
     * 
     * @param firmwareCode The firmware code.
     */
    public void setFirmwareCode(String firmwareCode) {
        this.firmwareCode = firmwareCode;
    }
    
    /**
     * Returns the boot blocks to update in this firmware update.
     * 
     * @return The boot blocks.
     */
    public ArrayList<UpdaterBootBlock> getBootBlocks() {
        return bootBlocks;
    }
    
    /**
     * Sets the boot blocks to update in this firmware update.
     * 
     * @param bootBlocks The boot blocks.
     */
    public void setBootBlocks(ArrayList<UpdaterBootBlock> bootBlocks) {
        this.bootBlocks = bootBlocks;
    }
    
    /**
     * Returns the main firmware block of this firmware update.
     * 
     * @return The firmware block.
     */
    public UpdaterFirmwareBlock getFirmBlock() {
        return firmBlock;
    }
    
    /**
     * Sets the main firmware block of this firmware update.
     * 
     * @param firmBlock The firmware block.
     */
    public void setFirmBlock(UpdaterFirmwareBlock firmBlock) {
        this.firmBlock = firmBlock;
    }
    
    /**
     * Returns the blocks in external memories in this firmware update.
     * 
     * @return The block in other memories.
     */
    public ArrayList<UpdaterExtMemBlock> getExtMemBlocks() {
        return extMemBlocks;
    }
    
    /**
     * Sets the blocks in external memories in this firmware update.
     * 
     * @param extMemBlocks The block in other memories.
     */
    public void setExtMemBlocks(ArrayList<UpdaterExtMemBlock> extMemBlocks) {
        this.extMemBlocks = extMemBlocks;
    }
    
    /**
     * Returns the list of features (update types) of this firmware update.
     * 
     * @return The list of features.
     */
    public String getFeatureList() {
        return featureList;
    }
    
    /**
     * Sets the list of features (update types) of this firmware update.
     * 
     * @param featureList The list of features.
     */
    public void setFeatureList(String featureList) {
        this.featureList = featureList;
    }
    
    /**
     * Returns the CPAK block of this firmware update.
     * 
     * @return The C package.
     */
    public UpdaterExtMemBlock getCPak() {
        return cPak;
    }
    
    /**
     * Returns the release type of this package as text. Returns "" if type is
     * unknown or one of (Release), (Beta), (Special), (Custom).
     * 
     * @return The release type of the package as text.
     */
    public String typeString() {
        if ("CURRENT".equals(packageType))
            return " (Release)";
        
        if ("BETA".equals(packageType))
            return " (Beta)";
            
        if ("SPECIAL".equals(packageType))
            return " (Special)";
            
        if ("CUSTOM_R".equals(packageType))
            return " (Custom)";
            
        return "";
    }
    
    /**
     * Extracts the memory areas information of this firmware update from the
     * contents of a .pkg file. The parameter is the data to be parsed.
     * 
     * @param fpkg The data read from the file with .pkg (firmware update).
     * @param size Number of bytes to parse.
     * @return true if everything was correctly parsed.
     */
    public boolean parsePackage(byte[] fpkg, int size) {
        // Initialize the boot blocks and ext mem blocks
        bootBlocks = new ArrayList<>();
        extMemBlocks = new ArrayList<>();
        int[] pos = new int[1];
        StringBuilder features = new StringBuilder(";");
        
        // Position 0
        pos[0] = 0;
        int v = (int) (fpkg[pos[0]] & 0xff);
        pos[0]++;
        v = ((v >> 1) & 7);
        int fmt = 1;
        if (v > 0)
            fmt = v + 1;
        // Only manage updates up to version 8
        if (fmt > 8)
            return false;
        // Skip the header strings
        parseString(fpkg, pos);
        parseString(fpkg, pos);
        if (fmt >= 4)
            parseString(fpkg, pos);

        byte firstByte = fpkg[pos[0]];
        pos[0]++;
        
        // Loop to parse the package of the firmware update
        while (pos[0] < size) {
            int type = (int) (fpkg[pos[0]] & 0xff);
            pos[0]++;
            
            // BOOT
            if (type == 'B') {
                int bootID = (int) (fpkg[pos[0]] & 0xff);
                pos[0]++;
                features.append("BOOT").append(bootID).append(";");
                int addr = 0;
                int b4 = (int) (fpkg[pos[0] + 3] & 0xff);
                addr += b4 << 24;
                b4 = (int) (fpkg[pos[0] + 2] & 0xff);
                addr += b4 << 16;
                b4 = (int) (fpkg[pos[0] + 1] & 0xff);
                addr += b4 << 8;
                b4 = (int) (fpkg[pos[0] + 0] & 0xff);
                addr += b4 << 0;
                pos[0] += 4;
                String version = parseString(fpkg, pos);

                UpdaterBootBlock bootBlk = new UpdaterBootBlock();
                bootBlk.setVersion(Integer.parseInt(version.replace(".", "")));
                bootBlk.setAddress(addr);
                bootBlk.setFileBlock(parseFileBlock(fpkg, pos, fmt));

                // Add the boot block trying to keep the order specified by bootID
                if (bootID == bootBlocks.size())
                    bootBlocks.add(bootBlk);
                else if (bootID < bootBlocks.size())
                    bootBlocks.set(bootID, bootBlk);
                else {
                    while (bootID != bootBlocks.size())
                        bootBlocks.add(new UpdaterBootBlock());
                    bootBlocks.add(bootBlk);
                }
            }
            
            // FIRMWARE
            if (type == 'F') {
                // Firmware block
                String version;
                int buildID;
                int fileID;
                UpdaterFirmwareBlock newFirm;
                
                // Read the version
                pos[0] += 1;
                version = parseString(fpkg, pos);
                features.append("FIRMWARE;");

                if (fmt >= 3) {
                    buildID = 0;
                    int b2 = (int) (fpkg[pos[0] + 1] & 0xff);
                    buildID += b2 << 8;
                    b2 = (int) (fpkg[pos[0] + 0] & 0xff);
                    buildID += b2 << 0;
                    pos[0] += 2;
                } else
                    buildID = 1;
                if (fmt >= 5) {
                    fileID = 0;
                    int b2 = (int) (fpkg[pos[0] + 1] & 0xff);
                    fileID += b2 << 8;
                    b2 = (int) (fpkg[pos[0] + 0] & 0xff);
                    fileID += b2 << 0;
                    pos[0] += 2;
                } else
                    fileID = 0;
                UpdaterFileBlock fileblk = parseFileBlock(fpkg, pos, fmt);

                newFirm = new UpdaterFirmwareBlock();
                newFirm.setVersion(version);
                newFirm.setFileBlock(fileblk);
                newFirm.setBuildId(buildID);
                newFirm.setFileId(fileID);

                // Set the firmware block
                firmBlock = newFirm;
            }
            
            // EXTERNAL
            if (type == 'E') {
                int blocks;
                int begin = 0;
                int order = 0;
                int numBlocks = 0;

                // Read from block (3 bytes)
                if (fmt < 6) {
                    blocks = (int) (fpkg[pos[0]] & 0xff);
                    begin = (int) (fpkg[pos[0] + 1] & 0xff);
                    numBlocks = (int) (fpkg[pos[0] + 2] & 0xff);
                    pos[0] += 3;
                } else {
                    blocks = (int) (fpkg[pos[0]] & 0xff);
                    order = (int) (fpkg[pos[0] + 1] & 0xff);
                    begin = 0;
                    int b4 = (int) (fpkg[pos[0] + 5] & 0xff);
                    begin += b4 << 24;
                    b4 = (int) (fpkg[pos[0] + 4] & 0xff);
                    begin += b4 << 16;
                    b4 = (int) (fpkg[pos[0] + 3] & 0xff);
                    begin += b4 << 8;
                    b4 = (int) (fpkg[pos[0] + 2] & 0xff);
                    begin += b4 << 0;
                    numBlocks = 0;
                    b4 = (int) (fpkg[pos[0] + 9] & 0xff);
                    numBlocks += b4 << 24;
                    b4 = (int) (fpkg[pos[0] + 8] & 0xff);
                    numBlocks += b4 << 16;
                    b4 = (int) (fpkg[pos[0] + 7] & 0xff);
                    numBlocks += b4 << 8;
                    b4 = (int) (fpkg[pos[0] + 6] & 0xff);
                    numBlocks += b4 << 0;
                    pos[0] += 10;
                }

                // For each block
                for (int i = 0; i < blocks; i++) {
                    // Read the feature
                    String feature = parseString(fpkg, pos).trim();
                    features.append(feature).append(";");
                    // Read the version
                    String version = parseString(fpkg, pos);
                    int buildID;
                    int fileID;
                    // Read the build ID
                    if (fmt >= 3) {
                        buildID = 0;
                        int b2 = (int) (fpkg[pos[0] + 1] & 0xff);
                        buildID += b2 << 8;
                        b2 = (int) (fpkg[pos[0] + 0] & 0xff);
                        buildID += b2 << 0;
                        pos[0] += 2;
                    } else
                        buildID = 1;
                    // Read the file ID
                    if (fmt >= 5) {
                        fileID = 0;
                        int b2 = (int) (fpkg[pos[0] + 1] & 0xff);
                        fileID += b2 << 8;
                        b2 = (int) (fpkg[pos[0] + 0] & 0xff);
                        fileID += b2 << 0;
                        pos[0] += 2;
                    } else
                        fileID = 0;
                    // Read the order
                    int preCheck = 0;
                    if (fmt < 6)
                        order = i + 1;
                    else {
                        preCheck = (int) (fpkg[pos[0]] & 0xff);
                        pos[0]++;
                    }

                    // Read the file block information
                    UpdaterFileBlock fileblk = parseFileBlock(fpkg, pos, fmt);

                    // Add the new block
                    UpdaterExtMemBlock extBlk = new UpdaterExtMemBlock();
                    extBlk.setStartBlock(begin);
                    extBlk.setNumBlock(numBlocks);
                    extBlk.setOrder(order);
                    extBlk.setFeature(feature);
                    extBlk.setVersion(version);
                    extBlk.setFileBlock(fileblk);
                    extBlk.setBuildId(buildID);
                    extBlk.setFileId(fileID);
                    extBlk.setPreCheck(preCheck);
                    checkExtMemBlock(extBlk);
                    // Add the block
                    extMemBlocks.add(extBlk);
                }

                // The whole block is actually just one feature
                if (blocks == 0) {
                    String feature = parseString(fpkg, pos).trim();
                    features.append(feature).append(";");
                    if (fmt < 6)
                        order = 1;
                    UpdaterExtMemBlock extBlk = new UpdaterExtMemBlock();
                    extBlk.setStartBlock(begin);
                    extBlk.setNumBlock(numBlocks);
                    extBlk.setOrder(order);
                    extBlk.setFeature(feature);
                    extBlk.setVersion("");
                    extBlk.setFileBlock(null);
                    extBlk.setFileId(0);
                    extBlk.setPreCheck(0);
                    checkExtMemBlock(extBlk);

                    // Add the block
                    extMemBlocks.add(extBlk);
                }
            }
            
            // EXTPACKS
            if (type == 'X') {
                // Read list of expansion packs
                int num = (int) (fpkg[pos[0]] & 0xff);
                pos[0]++;
                for (int i = 0; i < num; i++) {
                    features.append(parseString(fpkg, pos).trim()).append(";");
                }
            }
        }
        featureList = features.toString();
        return true;
    }
    
    /**
     * Extracts the memory areas information of this firmware update from the
     * contents of a .GFI file. The parameter is the data to be parsed.
     * 
     * @param fgfi The data read from the file with .GFI (firmware update).
     * @param size Number of bytes to parse.
     * @return true if everything was correctly parsed.
     */
    public boolean parseGFI(byte[] fgfi, int size) {
        // Initialize the boot blocks and ext mem blocks
        bootBlocks = new ArrayList<>();
        extMemBlocks = new ArrayList<>();
        
        StringBuilder block = new StringBuilder(); // Current block
        StringBuilder field = new StringBuilder(); // Current field
        StringBuilder features = new StringBuilder(";"); // List of features

        // Used to read fields of the GFI file format
        int pos = 0; // Current byte (position) in the data array
        int state = 0; // Depends on current position and block of data structure
        int stateReturn = 0; // Return to this state to read the next subfield
        int fields = 0; // Number of subfields
        int numFields = 0; // Index of the current subfield
        int fmt = 1; // Format version

        // Fields used to get the data read in the GFI file
        String version = null;
        String address = null;
        String feature = null;
        int start = 0;
        int blocks = 0;
        int buildID = 0;
        int order = 0;
        int orderCPAK = 0;
        UpdaterFirmwareBlock newFirm;

        // Block types are: FSN, FLN, B (boot), F (firmware), E (external), X (extension packs), VER, DES
        while (pos < size) {
            char b = (char) (fgfi[pos++] & 0xff);

            // Read the type of field
            if (state == 0) {
                if (b == ':') {
                    field.setLength(0);
                    if (block.toString().equals("#"))
                        state = 99;
                    if (block.toString().equals("FSN"))
                        state = 1;
                    if (block.toString().equals("FLN"))
                        state = 2;
                    if (block.toString().equals("B"))
                        state = 3;
                    if (block.toString().equals("F"))
                        state = 4;
                    if (block.toString().equals("E"))
                        state = 5;
                    if (block.toString().equals("X"))
                        state = 6;
                    if (block.toString().equals("VER"))
                        state = 60;
                    if (block.toString().equals("DES"))
                        state = 70;
                    block.setLength(0);
                    if (state == 0)
                        state = 99;
                } else
                    // Read fields ended by :
                    if (block.toString().equals("END")) {
                        break;
                    } else
                        block.append(b);
            } else
            // Get the field's value
            if (state == 1 || state == 2) {
                if (b == 0x0D) {
                    if (state == 2 && fmt < 4) {
                        firmDescription = field.toString();
                    }
                    state = 0;
                    pos++;
                } else
                    field.append(b);
            } else
            // Get the number of subfields of the block. If not 0 update state
            if (state > 2 && state < 7) {
                if (b == 0x0D) {
                    fields = Integer.parseInt(field.toString());
                    state = state + 4;
                    pos++;
                    if (fields <= 0)
                        state = 0;
                    field.setLength(0);
                } else
                    field.append(b);
            } else
            // Get the index of the current subfield
            if (state > 6 && state < 11) {
                if (b == ':') {
                    numFields = Integer.parseInt(field.toString());
                    field.setLength(0);
                    stateReturn = state;
                    state = state + 4;
                } else
                    field.append(b);
            } else {
                // For symetric state calculations
                if (state == 11) 
                    state = 20;
                if (state == 12) 
                    state = 30;
                if (state == 13) 
                    state = 40;
                if (state == 14) 
                    state = 50;

                // Get the fields of the current boot block
                if (state >= 20 && state < 30) {
                    // A new boot block is read
                    if (b == 0x0D) {
                        if (state == 21) {
                            pos++;
                            version = field.toString();
                            field.setLength(0);
                        }
                        int addr = Integer.parseInt(address.substring(2), 16);

                        // Add the boot block
                        UpdaterBootBlock bootBlock = new UpdaterBootBlock();
                        bootBlock.setVersion(Integer.parseInt(version.replaceAll("\\.", "")));
                        bootBlock.setAddress(addr);
                        bootBlocks.add(bootBlock);
                        if (fields == numFields)
                            state = 0;
                        else
                            state = stateReturn;
                    } else
                    // Next field: the address is read in state 20 and version in 21
                    if (b == ':' && state == 20) {
                        state++;
                        address = field.toString();
                        field.setLength(0);
                    } else
                        field.append(b);
                    continue;
                }

                // Get the fields of Firmware block
                if (state >= 30 && state < 40) {
                    // A new firmware block is read
                    if (b == 0x0D) {
                        int fileID;
                        if (fmt >= 5) {
                            fileID = Integer.parseInt(field.toString());
                        } else {
                            if (fmt >= 3) {
                                buildID = Integer.parseInt(field.toString());
                            } else {
                                version = field.toString();
                                buildID = 1;
                            }
                            fileID = 0;
                        }
                        pos++;

                        newFirm = new UpdaterFirmwareBlock();
                        newFirm.setVersion(version);
                        newFirm.setBuildId(buildID);
                        newFirm.setFileId(fileID);

                        // Set the firmware block
                        field.setLength(0);
                        firmBlock = newFirm;

                        if (fields == numFields) {
                            state = 0;
                            continue;
                        }
                    }
                    // Next field
                    if (b == ':') {
                        if (fmt >= 3 && state == 30) {
                            version = field.toString();
                            field.setLength(0);
                            state++;
                            continue;
                        }
                        if (fmt >= 5 && state == 31) {
                            buildID = Integer.parseInt(field.toString());
                            field.setLength(0);
                            state++;
                            continue;
                        }
                    } else {
                        field.append(b);
                        continue;
                    }
                }

                // Get the fields of the current external memory block
                if (state >= 40 && state < 50) {
                    // An external memory block is read
                    if (b == 0x0D) {
                        if (state == 44) {
                            pos++;
                            feature = field.toString().trim();
                            features.append(feature);
                            features.append(";");
                            field.setLength(0);

                            // Add the ext block
                            UpdaterExtMemBlock extmem = new UpdaterExtMemBlock();
                            extmem.setVersion("");
                            extmem.setFeature(feature);
                            extmem.setNumBlock(blocks);
                            extmem.setStartBlock(start);
                            extmem.setOrder(1);
                            if (fmt >= 6)
                                extmem.setOrder(orderCPAK);
                            extmem.setBuildId(0);
                            extmem.setFileId(0);
                            checkExtMemBlock(extmem);
                            extMemBlocks.add(extmem);
                            if (fields == numFields)
                                state = 0;
                            else
                                state = stateReturn;
                        } else
                        if (state == 45) {
                            pos++;
                            version = field.toString();
                            order++;

                            // Add the ext block
                            UpdaterExtMemBlock extmem = new UpdaterExtMemBlock();
                            extmem.setVersion(version);
                            extmem.setFeature(feature);
                            extmem.setNumBlock(blocks);
                            extmem.setStartBlock(start);
                            extmem.setBuildId(0);
                            extmem.setFileId(0);
                            extmem.setOrder(order);
                            if (fmt >= 6)
                                extmem.setOrder(orderCPAK);
                            checkExtMemBlock(extmem);
                            extMemBlocks.add(extmem);
                            field.setLength(0);
                            if (fields == numFields)
                                state = 0;
                            else
                                state = stateReturn;
                        } else
                        if (state == 46) {
                            pos++;
                            buildID = Integer.parseInt(field.toString());

                            // Add the ext block
                            UpdaterExtMemBlock extmem = new UpdaterExtMemBlock();
                            extmem.setVersion(version);
                            extmem.setFeature(feature);
                            extmem.setNumBlock(blocks);
                            extmem.setStartBlock(start);
                            extmem.setOrder(order);
                            extmem.setBuildId(buildID);
                            extmem.setFileId(0);
                            if (fmt >= 6)
                                extmem.setOrder(orderCPAK);
                            checkExtMemBlock(extmem);
                            extMemBlocks.add(extmem);
                            field.setLength(0);
                            if (fields == numFields)
                                state = 0;
                            else
                                state = stateReturn;
                        } else
                        if (state == 47) {
                            pos++;
                            int fileID = Integer.parseInt(field.toString());

                            // Add the ext block
                            UpdaterExtMemBlock extmem = new UpdaterExtMemBlock();
                            extmem.setVersion(version);
                            extmem.setFeature(feature);
                            extmem.setNumBlock(blocks);
                            extmem.setStartBlock(start);
                            extmem.setOrder(order);
                            extmem.setBuildId(buildID);
                            extmem.setFileId(fileID);
                            if (fmt >= 6)
                                extmem.setOrder(orderCPAK);
                            checkExtMemBlock(extmem);
                            extMemBlocks.add(extmem);
                            field.setLength(0);
                            if (fields == numFields)
                                state = 0;
                            else
                                state = stateReturn;
                        } else
                            field.append(b);
                    } else
                    // Next field
                    if (b == ':') {
                        // Order is read in state 40 (from format 6), start in 41, count in 42, 43 is ignored and feature in 44
                        if (state == 40) {
                            if (fmt >= 6) {
                                orderCPAK = Integer.parseInt(field.toString());
                                field.setLength(0);
                                state++;
                                continue;
                            } else
                                state++;
                        }
                        if (state == 41) {
                            start = Integer.parseInt(field.toString());
                            field.setLength(0);
                            state++;
                        } else
                        if (state == 42) {
                            blocks = Integer.parseInt(field.toString());
                            field.setLength(0);
                            state++;
                        } else
                        if (state == 43) {
                            order = Integer.parseInt(field.toString());
                            field.setLength(0);
                            state++;
                            order = 0;
                        } else
                        if (state == 44) {
                            feature = field.toString().trim();
                            features.append(feature).append(";");
                            field.setLength(0);
                            state++;
                        } else
                        if (state == 45) {
                            version = field.toString();
                            order++;

                            // Add the block
                            if (fmt < 2) {
                                UpdaterExtMemBlock extmem = new UpdaterExtMemBlock();
                                extmem.setVersion(version);
                                extmem.setFeature(feature);
                                extmem.setNumBlock(blocks);
                                extmem.setStartBlock(start);
                                extmem.setOrder(order);
                                extmem.setBuildId(0);
                                extmem.setFileId(0);
                                checkExtMemBlock(extmem);
                                extMemBlocks.add(extmem);
                                field.setLength(0);
                                state = 44;
                            } else {
                                field.setLength(0);
                                state++;
                            }
                        } else
                            if (state == 46) {
                            buildID = Integer.parseInt(field.toString());
                            if (fmt >= 5) {
                                field.setLength(0);
                                state++;
                            } else {
                                // Add the ext block
                                UpdaterExtMemBlock extmem = new UpdaterExtMemBlock();
                                extmem.setVersion(version);
                                extmem.setFeature(feature);
                                extmem.setNumBlock(blocks);
                                extmem.setStartBlock(start);
                                extmem.setOrder(order);
                                extmem.setBuildId(buildID);
                                extmem.setFileId(0);
                                checkExtMemBlock(extmem);
                                extMemBlocks.add(extmem);
                                field.setLength(0);
                                state = 44;
                            }
                        } else
                            if (state == 47) {
                            int fileID = Integer.parseInt(field.toString());

                            // Add the ext block
                            UpdaterExtMemBlock extmem = new UpdaterExtMemBlock();
                            extmem.setVersion(version);
                            extmem.setFeature(feature);
                            extmem.setNumBlock(blocks);
                            extmem.setStartBlock(start);
                            extmem.setOrder(order);
                            extmem.setBuildId(buildID);
                            extmem.setFileId(fileID);
                            if (fmt >= 6)
                                extmem.setOrder(orderCPAK);
                            checkExtMemBlock(extmem);
                            extMemBlocks.add(extmem);
                            field.setLength(0);
                            state = 44;
                        } else
                            field.append(b);
                   } else
                        field.append(b);
                    continue;
                }

                // Get the list of extension packs installed
                if (state >= 50 && state < 60) {
                    // States 50 is the list of extension packs installed
                    if (b == 0x0D) {
                        features.append(field);
                        features.append(";");

                        pos++;
                        field.setLength(0);
                        if (fields == numFields)
                            state = 0;
                        else
                            state = stateReturn;
                        continue;
                    }
                    if (b != ':') {
                        field.append(b);
                        continue;
                    }
                }

                // Get the version (number)
                if (state >= 60 && state < 70) {
                    // States 60 is the version field
                    if (b == 0x0D) {
                        fmt = Integer.parseInt(field.toString());
                        if (fmt > 8)
                            return false;
                        pos++;
                        field.setLength(0);
                        if (fields == numFields)
                            state = 0;
                        else
                            state = stateReturn;
                        continue;
                    }
                    if (b != ':') {
                        field.append(b);
                        continue;
                    }
                }

                // Get the description field
                if (state >= 70 && state < 80) {
                    if (b == 0x0D) {
                        firmDescription = field.toString();
                        pos++;
                        field.setLength(0);
                        if (fields == numFields)
                            state = 0;
                        else
                            state = stateReturn;
                        continue;
                    }
                    if (b != ':') {
                        field.append(b);
                        continue;
                    }
                }

                // Skip the fields that start with # in the GFI file (and unknown ones)
                if (state == 99) {
                    if (b == 0x0D) {
                        pos++;
                        state = 0;
                    }
                    continue;
                }

                // Unexpected data: stop parsing
                break;
            }
        }
        featureList = features.toString();
        return true;
    }
    
    /**
     * Performs the XOR encryption using the firmware encryption key.
     * 
     * @param dR Data to be encrypted/decrypted.
     */
    public void encryptIt(byte[] dR) {
        int posE = 1392;
        for (int i = 0; i < dR.length; i++) {
            dR[i] ^= pk[posE];
            posE += 1421;
            posE %= 2048;
        }
    }
    
    /**
     * Performs uncompression of the input (zlib format).
     * 
     * @param decompressedData Data to be uncompressed.
     * @return The uncompressed data, or null if the data is invalid.
     */
    public byte[] uncompressIt(byte[] decompressedData) {
        Inflater decompresser = new Inflater();
        // Skip the first 15 bytes
        decompresser.setInput(decompressedData, 15, decompressedData.length - 15);
        byte[] result;
        byte[] buf = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            while (!decompresser.finished()) {
                int count = decompresser.inflate(buf);
                // Truncated data: no further progress is possible
                if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
                    return null;
                bos.write(buf, 0, count);
            }
        } catch (DataFormatException e) {
            return null;
        } finally {
            decompresser.end();
        }
        result = bos.toByteArray();
        return result;
    }
    
    /**
     * Returns a file block reading it from a set of data and the current
     * location in that data. The version of the firmware update is also passed
     * as a parameter.
     * 
     * @param data The data to read the file block from.
     * @param pos Current location in the data to read from.
     * @param fmt Version of the firmware update.
     * @return File block read.
     */
    private UpdaterFileBlock parseFileBlock(byte[] data, int[] pos, int fmt) {
        // Get compression and external (downloading from servers) values
        int compressTp = (int) (data[pos[0]] & 0xff);
        pos[0]++;
        int externalTp = 0;
        if (fmt >= 7) {
            externalTp = (int) (data[pos[0]] & 0xff);
            pos[0]++;
        }

        // The file name is always present
        String fileName = parseString(data, pos);
        byte[] fileDt = null;
        String downPath = null;

        // External (downloading from servers) or file path
        if (externalTp == 1)
            downPath = parseString(data, pos);
        else {
            // Read the size of the file block
            int size = 0;
            int b4 = (int) (data[pos[0] + 3] & 0xff);
            size += b4 << 24;
            b4 = (int) (data[pos[0] + 2] & 0xff);
            size += b4 << 16;
            b4 = (int) (data[pos[0] + 1] & 0xff);
            size += b4 << 8;
            b4 = (int) (data[pos[0]] & 0xff);
            size += b4 << 0;
            pos[0] += 4;

            if (compressTp == 1) {
                byte[] compressed = new byte[size];
                System.arraycopy(data, pos[0], compressed, 0, size);
                // Uncompression of the file block data
                fileDt = uncompressIt(compressed);
            } else {
                fileDt = new byte[size];
                System.arraycopy(data, pos[0], fileDt, 0, size);
            }

            // Skip all data bytes
            pos[0] += size;
        }

        // Add the file block
        UpdaterFileBlock fileblk = new UpdaterFileBlock();

        // Store the data into the file block
        fileblk.setFileData(fileDt);
        fileblk.setFileName(fileName);
        fileblk.setDownloadPath(downPath);
        fileblk.setCompressed(compressTp == 1);
        fileblk.setExternal(externalTp == 1);

        return fileblk;
    }
    
    /**
     * Reads a string from a set of data. The current position must be passed
     * as a parameter.
     * 
     * @param data The data to read the string from.
     * @param pos Current position in the data to read from.
     * @return The string read.
     */
    private String parseString(byte[] data, int[] pos) {
        int len = (int) (data[pos[0]] & 0xff);
        pos[0]++;
        String out = new String(data, pos[0], len, StandardCharsets.ISO_8859_1);
        pos[0] += len;
        return out;
    }
    
    /**
     * Verifies if the block corresponds to the CPAK and sets it in that case.
     * 
     * @param ext External memory block to check.
     */
    private void checkExtMemBlock(UpdaterExtMemBlock ext) {
        if (ext.getFeature().equalsIgnoreCase("CPAK")) {
            cPak = ext;
        }
    }
}
