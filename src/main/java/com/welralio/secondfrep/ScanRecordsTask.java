/*
 * Sends recorded events to the device channel in chunks, then signals that it is done. When
 * records are given and featureFlags bit 2 is set, ConvertTask.packChunks splits them into
 * EventScript chunks. Each chunk is sent with a command id marking its place in the series, and
 * then the response header is read. The loop ends early on a failed send, a stop request or a
 * simple response type. The overlay, if any, and the controller are told the task finished on
 * every path.
 */
package com.welralio.secondfrep;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public final class ScanRecordsTask implements Runnable {
    public final ArrayList records;
    public final int kind;
    public final OverlayRecordScreen overlay;
    public final ActivityContext controller;

    public ScanRecordsTask(ActivityContext controller, ArrayList records, int kind, OverlayRecordScreen overlay) {
        this.controller = controller;
        this.records = records;
        this.kind = kind;
        this.overlay = overlay;
    }

    @Override
    public final void run() {
        ActivityContext controller = this.controller;
        ArrayList records = this.records;
        int kind = this.kind;
        OverlayRecordScreen overlay = this.overlay;

        // Null records send nothing but still reach the done and finish calls at the end.
        if (records == null) {
            boolean debug = ActivityContext.debug;
        } else if ((controller.featureFlags & 2) != 0) {
            ArrayList converted = new ArrayList();
            // If packChunks reports failure, nothing is sent.
            if (ConvertTask.packChunks(converted, records, kind)) {
                int count = converted.size();
                // For example, three chunks go out with ids 70, 67 and 76, and a lone chunk goes
                // out with 80.
                for (int i = 0; i < count; i++) {
                    // chunk marker: single, first, last or continuation
                    int commandId = count == 1 ? 80 : (i == 0 ? 70 : (i + 1 == count ? 76 : 67));
                    ActivityContext controller2 = this.controller;
                    // prepareSend runs before every chunk, and each chunk's header is refreshed
                    // with the controller's headerParam before its data goes out.
                    controller2.prepareSend();
                    EventScript event = (EventScript) converted.get(i);
                    event.updateHeader(controller2.headerParam);
                    int result = controller2.channel().send(true, (byte) commandId, event.data);
                    byte[] bytes = controller2.channel().readResponse();
                    // The response starts with a 17-byte little-endian header: one type byte and
                    // four ints, of which only the second, param, is used.
                    ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                    byte type = buffer.get();
                    buffer.getInt();
                    int param = buffer.getInt();
                    buffer.getInt();
                    buffer.getInt();
                    // copies the response payload by type; the copies are not kept
                    if (param > 0) {
                        // Each length is the 17 header bytes plus a payload sized by param. For
                        // example, command param 256 with param 3 gives 3 * 420 + 17 = 1277 bytes.
                        // 8, 32 and 512 add param bytes, while 64 and 1024 take the header alone.
                        int paramValue = EventScript.commandParam(type);
                        if (paramValue != -4) {
                            if (paramValue != 8) {
                                if (paramValue != 32) {
                                    if (paramValue != 64) {
                                        if (paramValue != 128) {
                                            if (paramValue != 256) {
                                                if (paramValue != 512) {
                                                    if (paramValue != 1024) {
                                                        if (paramValue != -2 && paramValue != -1 && paramValue != 1 && paramValue != 2 && paramValue != 3) {
                                                            // Any other type outside -2, -1, 1, 2 and 3 takes 16
                                                            // bytes per param.
                                                            int length = param * 16 + 17;
                                                            System.arraycopy(bytes, 0, new byte[length], 0, length);
                                                        }
                                                    } else {
                                                        System.arraycopy(bytes, 0, new byte[17], 0, 17);
                                                    }
                                                } else {
                                                    int length = param + 17;
                                                    System.arraycopy(bytes, 0, new byte[length], 0, length);
                                                }
                                            } else {
                                                int length = param * 420 + 17;
                                                System.arraycopy(bytes, 0, new byte[length], 0, length);
                                            }
                                        }
                                    } else {
                                        System.arraycopy(bytes, 0, new byte[17], 0, 17);
                                    }
                                } else {
                                    int length = param + 17;
                                    System.arraycopy(bytes, 0, new byte[length], 0, length);
                                }
                            } else {
                                int length = param + 17;
                                System.arraycopy(bytes, 0, new byte[length], 0, length);
                            }
                        }
                    }
                    int cmdId = EventScript.commandParam(type);
                    // The command id is derived again here, so this test also runs when param is
                    // 0. A send result of 0 or less, or a stop request, ends the loop after the
                    // current response is read, and later chunks are not sent.
                    if (result <= 0 || controller2.stopSignal.requested || EventScript.isSimpleType(cmdId)) {
                        break;
                    }
                }
            }
        }
        if (overlay != null) {
            overlay.setDone(true);
        }
        // Reached on every path, so the controller is told the task ended even when nothing was
        // sent.
        this.controller.onTaskFinished();
    }
}
