package com.telvetia.ds.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.telvetia.ds.dialog.agent.FlowHandler;
import com.telvetia.ds.dialog.agent.FlowKind;
import com.telvetia.ds.dialog.agent.HandlerKind;
import com.telvetia.ds.dialog.agent.HandlerManifest;
import com.telvetia.ds.dialog.agent.HandlerRegistry;

import org.junit.jupiter.api.Test;

class DialogBootstrapTest {

    @Test
    void everyManifestHandlerIsRegisteredUnderItsKind() throws Exception {
        DialogBootstrap.init2(new DialogInitParameter());

        for (String clsName : HandlerManifest.handlerClassNames) {
            Class<?> cls = Class.forName(clsName);
            FlowKind kind = cls.getAnnotation(HandlerKind.class).getKind();
            assertNotEquals(FlowKind.UNKNOWN, kind, clsName);
            FlowHandler handler = HandlerRegistry.getInstance().getHandler(kind);
            assertInstanceOf(cls, handler, clsName);
            assertEquals(kind, handler.getFlowKind(), clsName);
        }
    }
}
