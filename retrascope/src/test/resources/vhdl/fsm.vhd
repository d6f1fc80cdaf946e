-- A test design for the EFSM, test and testbench engines: a state machine whose state register
-- is a variable, a counter signal that wraps from 3 to 1, and an unused input of one value.
library ieee;
use ieee.std_logic_1164.all;

entity fsm is
  port (
    clk  : in std_logic;
    go   : in std_logic;
    id   : in integer range 2 to 2;
    busy : out std_logic;
    q    : out integer range 1 to 3
  );
end entity fsm;

architecture rtl of fsm is
  signal cnt : integer range 1 to 3 := 1;
begin
  ctrl : process (clk)
    variable st : integer range 0 to 2 := 0;
  begin
    if rising_edge(clk) then
      case st is
        when 0 =>
          if go = '1' then
            st := 1;
          end if;
        when 1 =>
          st := 2;
          busy <= '1';
        when 2 =>
          st := 0;
          busy <= '0';
      end case;
    end if;
  end process ctrl;

  count : process (clk)
  begin
    if rising_edge(clk) then
      if cnt = 3 then
        cnt <= 1;
      else
        cnt <= cnt + 1;
      end if;
      q <= cnt;
    end if;
  end process count;
end architecture rtl;
