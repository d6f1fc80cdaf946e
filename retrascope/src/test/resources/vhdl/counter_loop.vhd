-- A test design for the Fate+ engine: a counter that only a loop of increments brings from its
-- reset value 0 to 3, where done is set.
library ieee;
use ieee.std_logic_1164.all;

entity counter_loop is
  port (
    clk   : in std_logic;
    start : in std_logic;
    done  : out std_logic
  );
end entity counter_loop;

architecture rtl of counter_loop is
  signal cnt : integer range 0 to 3 := 0;
begin
  count : process (clk)
  begin
    if rising_edge(clk) then
      if cnt = 3 then
        done <= '1';
      elsif start = '1' then
        cnt <= cnt + 1;
      end if;
    end if;
  end process count;
end architecture rtl;
