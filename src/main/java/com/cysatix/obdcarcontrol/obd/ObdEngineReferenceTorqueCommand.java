/*
 * Requests mode 01 PID 0x63 with four hex symbols. Only the command bytes and unit code 18 are set
 * here.
 */
package com.cysatix.obdcarcontrol.obd;

public class ObdEngineReferenceTorqueCommand extends ObdCommand {

    /**
     * Engine reference torque
     */
    public ObdEngineReferenceTorqueCommand() {
        super(0x01, 0x63, 4);
    }

    @Override
    public int getResultUnit() {
        return 18;
    }

}
