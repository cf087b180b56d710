/*
 * Loads a yellow-page phone list once, when the singleton is built, from a properties resource,
 * and hands it out as ContactInfo objects. Each property key holds one or more names split on '|',
 * and each value holds one or more numbers split the same way. init fills the record list;
 * provideContactInfo turns every record into a ContactInfo whose numbers are all typed 黄页.
 */
package com.telvetia.ds.domain.call.data.yellow;

import com.telvetia.ds.common.entity.IResourceStore;
import com.telvetia.ds.common.entity.domains.call.ContactInfo;
import com.telvetia.ds.common.entity.domains.call.ContactNumberInfo;
import com.telvetia.ds.common.tool.ConfigReader;
import com.telvetia.ds.domain.call.data.yellow.item.YellowCallRecord;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YellowPageResource implements IResourceStore {
    private static final Logger logger = LoggerFactory.getLogger(YellowPageResource.class);

    /**
     * Eager singleton: init runs during class initialisation. A load failure therefore shows only
     * in the log and leaves the list partly or fully empty.
     */
    private static final YellowPageResource INSTANCE = new YellowPageResource();

    // 黄页电话
    private final List<YellowCallRecord> yellowPageItemList = new ArrayList<>();

    private YellowPageResource() {
        init();
    }

    public static YellowPageResource getInstance() {
        return INSTANCE;
    }

    private void init() {
        try (InputStream inputStream = YellowPageResource.class.getClassLoader()
                .getResourceAsStream("data/yellowpage.properties")) {
            ConfigReader reader = new ConfigReader("");
            reader.load(inputStream);
            Map<String, String> props = reader.getEntries();
            for (Map.Entry<String, String> entry : props.entrySet()) {

                String names = entry.getKey();
                String phoneNumbers = entry.getValue();

                // split takes a regex, so the pipe is escaped; an unescaped "|" would split
                // between every character.
                String[] nameSplit = names.split("\\|");
                String[] phoneNumberSplit = phoneNumbers.split("\\|");

                // Several aliases share only the first number: key a|b with value 1|2 gives
                // records a→[1] and b→[1]. A single name keeps every number: key a with value 1|2
                // gives a→[1, 2].
                if (nameSplit.length > 1) {
                    for (String shortName : nameSplit) {
                        YellowCallRecord yellowCallRecord = new YellowCallRecord();
                        yellowCallRecord.name = shortName;
                        yellowCallRecord.yellowNumbers = new ArrayList<>();
                        yellowCallRecord.yellowNumbers.add(phoneNumberSplit[0]);
                        yellowPageItemList.add(yellowCallRecord);
                    }
                } else {
                    YellowCallRecord yellowCallRecord = new YellowCallRecord();
                    yellowCallRecord.name = nameSplit[0];
                    yellowCallRecord.yellowNumbers = new ArrayList<>();
                    yellowCallRecord.yellowNumbers.addAll(Arrays.asList(phoneNumberSplit));
                    yellowPageItemList.add(yellowCallRecord);
                }
            }
        } catch (Exception e) {
            // Any failure ends the loop, but records added before it stay in the list.
            logger.error("load yellow page data. ex ", e);
        }
    }

    /**
     * Builds fresh ContactInfo objects on each call, one per record, and copies the record name
     * into each of its number entries.
     */
    public List<ContactInfo> provideContactInfo() {
        List<ContactInfo> contactItemList = new ArrayList<>();
        for (YellowCallRecord callRecord : yellowPageItemList) {
            ContactInfo item = new ContactInfo();
            item.setName(callRecord.name);

            List<ContactNumberInfo> numberInfos = new ArrayList<>();
            for (String number : callRecord.yellowNumbers) {
                ContactNumberInfo numberInfo = new ContactNumberInfo();
                numberInfo.setType("黄页");
                numberInfo.setName(callRecord.name);
                numberInfo.setNumber(number);
                numberInfos.add(numberInfo);
            }

            item.setNumberInfoList(numberInfos);
            contactItemList.add(item);
        }

        return contactItemList;
    }
}
