/*
 * DM package upgrade service; BlueGreenDeployForDMService logs under its name.
 */
package kd.bos.mc.api.service;

import kd.bos.mc.api.McApiService;

public class UpgradeForDmService extends McApiService {
}
